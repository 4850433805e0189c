/*
 * Sends one text through the chat service and turns a failed result into a console notification.
 * Success shows nothing.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier
import com.example.util.PersonalChatService

/** Sends a message to the peer and reports a failure on the console. */
internal suspend fun sendPersonalMessage(
    service: PersonalChatService,
    myPhone: String,
    peerPhone: String,
    myName: String,
    textToSend: String,
    context: Context
) {
    val result = service.sendMessage(myPhone, peerPhone, myName, textToSend)
    if (result.isFailure) {
        // Falls back to a generic text when the failure carries no exception message.
        val msg = result.exceptionOrNull()?.message ?: "Failed to send"
        TronConsoleNotifier.notify(context, msg)
    }
}
