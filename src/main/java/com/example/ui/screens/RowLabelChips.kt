/*
 * Emits one LabelChip per label into the enclosing FlowRow, in list order; an empty list emits
 * nothing.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.example.ui.components.LabelChip
import com.example.util.TagColorHelper

@Composable
private fun FlowRowScope.RowLabelChips(
    rowLabels: List<String>
) {
    for (lbl in rowLabels) {
        // Each chip's color is derived from its label text.
        LabelChip(
            label = lbl,
            colorHex = TagColorHelper.getCustomTagColor(lbl)
        )
    }
}
