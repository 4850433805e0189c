/*
 * send trims the recipient, subject and body states and maps the high-priority flag to "HIGH" or
 * "NORMAL". It then waits for sendEmail's success flag and message. On success it closes the
 * dialog, switches to SENT and refreshes. On failure it leaves the dialog open and stores the
 * message in sendError.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ImapPop3MailService
import com.example.util.sendEmail

internal class SendEmailAction(
    private val mailService: ImapPop3MailService,
    private val context: Context,
    private val refreshEmails: (Boolean) -> Unit,
    private val toAddress: MutableState<String>,
    private val subjectText: MutableState<String>,
    private val bodyText: MutableState<String>,
    private val isHighPriority: MutableState<Boolean>,
    private val isSending: MutableState<Boolean>,
    private val showComposeDialog: MutableState<Boolean>,
    private val selectedFolder: MutableState<String>,
    private val sendError: MutableState<String>
) {
    suspend fun send() {
        val currentTo = toAddress.value
            .trim()
        val currentSubject = subjectText.value
            .trim()
        val currentBody = bodyText.value
            .trim()
            .toString()
        val priority = if (isHighPriority.value) "HIGH" else "NORMAL"

        // The first component of the result is read as the success flag, and the second as the
        // text shown to the user in either case.
        // The extension form: SMTP, else the cloud's mail relay, and a copy kept in SENT.
        val (success, message) = mailService.sendEmail(
            currentTo,
            currentSubject,
            false,
            currentBody,
            priority
        )

        // send only clears isSending, on both outcomes; it never sets it to true.
        isSending.value = false
        if (success) {
            TronConsoleNotifier.notify(context, message)
            showComposeDialog.value = false
            selectedFolder.value = "SENT"
            refreshEmails(false)
        } else {
            sendError.value = message
        }
    }
}
