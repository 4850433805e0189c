/*
 * Click callback for a message row: plays a haptic tick, sets msg as the detail message, then
 * marks it read in the current folder.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.example.util.ImapPop3MailService
import com.example.util.WebmailMessage

internal class SelectEmailAction(
    private val haptic: HapticFeedback,
    private val msg: WebmailMessage,
    private val mailService: ImapPop3MailService,
    private val selectedEmailForDetail: MutableState<WebmailMessage?>,
    private val selectedFolder: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        selectedEmailForDetail.value = msg

        // selectedFolder.value is read when the callback runs, so the folder passed is whichever
        // one is selected at tap time.
        mailService.markAsRead(selectedFolder.value, msg.id, true)
    }
}
