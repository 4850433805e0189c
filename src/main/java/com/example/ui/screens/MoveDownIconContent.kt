/*
 * Draws the 16 dp down-arrow icon for a category row, using the primary tint only while a later
 * category exists.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon

internal class MoveDownIconContent(
    private val idx: Int,
    private val categories: List<String>
) {
    @Composable
    operator fun invoke() {
        // With three categories, idx 2 fails the check idx < 2, so the last row is drawn in the
        // outlineVariant color.
        TronIcon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = "Move Down",
            modifier = Modifier.size(16.dp),
            tint = if (idx < categories.size - 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        )
    }
}
