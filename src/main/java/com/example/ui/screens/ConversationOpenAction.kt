/*
 * Turns one conversation row into a no-argument click action that opens that peer's conversation.
 */
package com.example.ui.screens

import com.example.data.model.PersonalChatMessageEntity

/**
 * Click handler for one conversation row.
 */
internal class ConversationOpenAction(
    private val chat: PersonalChatMessageEntity,
    private val onOpenConversation: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An outgoing row or a blank sender name makes the peer phone the title.
        val displayName = if (chat.senderName.isNotBlank() && chat.isIncoming) {
            chat.senderName
        } else {
            chat.peerPhone
        }
        onOpenConversation(chat.peerPhone, displayName)
    }
}
