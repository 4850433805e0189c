/*
 * Renders one lazy-grid cell: it picks the status media at the given index, derives its saved flag
 * from a shared set of file names, and passes remembered preview, save and share callbacks to a
 * media card.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.util.WhatsAppStatusManager

class StatusGridItem(
    private val items: List<WhatsAppStatusManager.StatusMedia>,
    private val themeColor: Color,
    private val context: Context,
    private val savedFilesSet: MutableState<Set<String>>,
    private val selectedPreviewMedia: MutableState<WhatsAppStatusManager.StatusMedia?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val media = items[index]
        // Matching is by file name only, and reading the state here recomposes the cell whenever
        // the saved set changes.
        val isMediaSaved = savedFilesSet.value.contains(media.fileName)
        // Keying remember on media keeps the same lambda across recompositions until the item
        // changes.
        val onPreviewClick = remember(media) {
            { previewStatus(media, selectedPreviewMedia) }
        }
        val onSaveClick = remember(context, media) {
            { saveStatus(context, media, savedFilesSet) }
        }
        val onShareClick = remember(context, media) {
            { shareStatus(context, media) }
        }

        StatusMediaCard(
            media = media,
            isMediaSaved = isMediaSaved,
            themeColor = themeColor,
            onPreviewClick = onPreviewClick,
            onSaveClick = onSaveClick,
            onShareClick = onShareClick
        )
    }
}
