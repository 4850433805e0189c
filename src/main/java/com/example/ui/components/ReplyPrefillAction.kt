/*
 * Fills the compose-dialog states with a reply to msg, then opens the dialog. Because
 * showComposeDialog is set last, the dialog opens with every field already filled.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

import com.example.util.WebmailMessage

import java.text.SimpleDateFormat
import java.util.Date

private class ReplyPrefillAction(
    private val msg: WebmailMessage,
    private val sdf: SimpleDateFormat,
    private val selectedFolder: MutableState<String>,
    private val composeToAddress: MutableState<String>,
    private val composeSubjectText: MutableState<String>,
    private val composeBodyText: MutableState<String>,
    private val showComposeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val isSentFolder = selectedFolder.value == "SENT"
        // In SENT the reply is addressed to msg.recipient; in every other folder it goes to
        // msg.sender.
        val targetAddress = if (isSentFolder) msg.recipient else msg.sender
        composeToAddress.value = targetAddress

        // The "Re:" check ignores case, so "RE: Hi" stays as it is while "Hi" becomes "Re: Hi",
        // and repeated replies never stack prefixes.
        val replySubject = if (msg.subject.startsWith("Re:", ignoreCase = true)) {
            msg.subject
        } else {
            "Re: ${msg.subject}"
        }
        composeSubjectText.value = replySubject

        val quotedBody = "\n\n--- Original Message ---\nFrom: ${msg.sender}\nDate: ${sdf.format(Date(msg.timestamp))}\n\n${msg.body}"
        composeBodyText.value = quotedBody
        showComposeDialog.value = true
    }
}
