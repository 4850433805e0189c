/*
 * Renders one folder from a list as a clickable pill whose fill and border switch to primary
 * colors when its name equals the shared selected value. Reading selectedFolder.value here makes
 * the row recompose whenever the selection changes.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape

@Composable
fun FolderListItem(
    folders: List<Pair<String, String>>,
    haptic: HapticFeedback,
    selectedFolder: MutableState<String>,
    scope: LazyItemScope,
    index: Int,
) {
    scope.apply {
        // First element is the internal name compared with the selection, second the label shown.
        val (folderName, displayName) = folders[index]
        val isSelected = selectedFolder.value == folderName
        Surface(
            modifier = Modifier.clickable(onClick = remember(haptic, folderName) { FolderClickAction(haptic, folderName, selectedFolder) }),
            shape = AppShape.pill,
            color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
        ) {
            FolderRowContent(folderName, displayName, isSelected)
        }
    }
}
