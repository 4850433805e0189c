/*
 * Delete callback: calls deleteMessage with the currently selected folder and msg.id, then
 * refreshEmails(false), then posts a trash notice. It never checks the outcome of the delete.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ImapPop3MailService
import com.example.util.WebmailMessage

internal class DeleteEmailAction(
    private val mailService: ImapPop3MailService,
    private val msg: WebmailMessage,
    private val refreshEmails: (Boolean) -> Unit,
    private val context: Context,
    private val selectedFolder: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        mailService.deleteMessage(selectedFolder.value, msg.id)
        refreshEmails(false)
        TronConsoleNotifier.notify(context, "🗑️ Moved to Trash")
    }
}
