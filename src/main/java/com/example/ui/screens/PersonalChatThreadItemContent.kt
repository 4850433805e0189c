/*
 * Renders one row of a lazy chat thread by drawing the message at the given index as a chat
 * bubble.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.PersonalChatMessageEntity

class PersonalChatThreadItemContent(
    private val items: List<PersonalChatMessageEntity>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside 0 until items.size.
        val message = items[index]
        ChatBubble(message)
    }
}
