/*
 * Draws the small move-up arrow for the template at idx. It is tinted with the primary color when
 * the template can move and with the outline variant color on the first row.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ManageNotesTemplatesMoveIcon(
    private val idx: Int
) {
    @Composable
    fun invoke() {
        com.example.ui.components.TronIcon(
            icon = Icons.Default.ArrowUpward,
            contentDescription = "Move Up",
            modifier = Modifier.size(16.dp),
            tint = if (idx > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        )
    }
}
