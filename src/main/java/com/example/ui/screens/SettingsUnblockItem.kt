/*
 * Renders one blocked caller in a lazy list as a full-width, outlined surface card with a red
 * accent. The card's content and the unblock action come from SettingsUnblockCardContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape

@Composable
internal fun SettingsUnblockItem(
    scope: LazyItemScope,
    index: Int,
    items: List<CallerEntity>,
    onUnblockClick: (CallerEntity) -> Unit,
) {
    // The index must be within the bounds of items, or the lookup throws.
    val caller = items[index]
    SettingsTronCard(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShape.button,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        accent = SettingsConsoleAccent.Red,
    ) {
        // The callback receives this same caller entity, so the handler acts on the item shown.
        SettingsUnblockCardContent(onUnblockClick = onUnblockClick, caller = caller)
    }
}
