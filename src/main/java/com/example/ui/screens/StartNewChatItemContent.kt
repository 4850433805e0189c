/*
 * Renders one row of the new-chat recipient list. It takes the item at the given index and draws
 * it as a full-width clickable card, with the inside supplied by ChatRecipientCardContent.
 * Clicking the card runs a ContactSelectAction built from onContactSelected and that item.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape

private class StartNewChatItemContent(
    private val items: List<ChatRecipientItem>,
    private val onContactSelected: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an index out of range throws.
        val item = items[index]
        // The click action is remembered with the callback and item as keys. The same instance is
        // reused across recompositions until either key changes, so clickable receives a stable
        // onClick.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onContactSelected, item) { ContactSelectAction(onContactSelected, item) }),
            shape = businessPanelShape(AppShape.chip, 8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, businessConsoleEdge(MaterialTheme.colorScheme.outlineVariant))
        ) { ChatRecipientCardContent(item) }
    }
}
