/*
 * Click handler that passes the message's phone number and the given display name to onOpenChat.
 */
package com.example.ui.screens

import com.example.data.model.WhatsAppBusinessMessageEntity

internal class OpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val msg: WhatsAppBusinessMessageEntity,
    private val displayName: String
) : () -> Unit {
    override fun invoke() {
        onOpenChat(msg.phoneNumber, displayName)
    }
}
