/*
 * Draws the small up-arrow icon for a category's move-up control. It uses the primary colour when
 * the category can move up. At index 0, where there is no place above, it uses the muted
 * outlineVariant colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon

private class CategoryMoveIcon(
    private val idx: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val icon = Icons.Default.ArrowUpward
        // This matches the idx > 0 check in MoveCategoryUpAction, so the icon looks disabled
        // exactly where the move does nothing.
        val tintColor = if (idx > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        TronIcon(
            icon = icon,
            contentDescription = "Move Up",
            modifier = Modifier.size(16.dp),
            tint = tintColor
        )
    }
}
