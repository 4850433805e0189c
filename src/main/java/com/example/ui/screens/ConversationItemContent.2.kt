/*
 * Renders one conversation row of a lazy list from its index. The message at that index becomes a
 * list item with a remembered click action, followed by a thin divider. The tronMode flag sets the
 * divider colour: a faint gold when set, otherwise the theme's outline variant at half alpha.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.PersonalChatMessageEntity
import com.example.ui.theme.TronGold

internal class ConversationItemContent(
    private val items: List<PersonalChatMessageEntity>,
    private val onOpenConversation: (String, String) -> Unit,
    private val tronMode: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies the index, and it must fall within items.
        val chat = items[index]
        // The click handler is only recreated when the row or the callback changes.
        val onClick = remember(chat, onOpenConversation) {
            ConversationOpenAction(chat, onOpenConversation)
        }
        ConversationListItem(chat = chat, onClick = onClick)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = if (tronMode) TronGold.copy(alpha = 0.22f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}
