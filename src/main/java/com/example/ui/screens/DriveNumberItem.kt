/*
 * Draws one folder card in a lazy list and toggles whether it is expanded. The caller owns
 * expandedKeys, so every item reads and writes the same set of keys. Opening a file passes it to
 * ContactDocumentVaultManager with the given context.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

@Composable
private fun LazyItemScope.DriveNumberItem(
    index: Int,
    items: List<DriveNumberFolder>,
    isTron: Boolean,
    context: Context,
    expandedKeys: MutableState<Set<String>>
) {
    val folder = items[index]
    // Expansion follows key membership, so folders that share a key expand and collapse together.
    val expanded = expandedKeys.value.contains(folder.key)
    DriveNumberCard(
        folder = folder,
        isTron = isTron,
        expanded = expanded,
        onToggle = {
            // Re-read the current state at click time
            val isExpanded = expandedKeys.value.contains(folder.key)
            expandedKeys.value = if (isExpanded) expandedKeys.value - folder.key else expandedKeys.value + folder.key
        },
        onOpenFile = { file ->
            ContactDocumentVaultManager.openVaultFile(context, file)
        }
    )
}
