/*
 * Draws a 16 dp palette icon for a category, tinted with the category's badge color when one is
 * given.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon

internal class CategoryBadgeIconContent(
    private val badgeColor: androidx.compose.ui.graphics.Color?
) {
    @Composable
    operator fun invoke() {
        val icon = Icons.Default.Palette
        // When badgeColor is null, the icon falls back to the theme's onSurfaceVariant color;
        // Kotlin smart-casts badgeColor to non-null in the else branch.
        val tint = if (badgeColor == null) MaterialTheme.colorScheme.onSurfaceVariant else badgeColor
        TronIcon(
            imageVector = icon,
            contentDescription = "Color",
            modifier = Modifier.size(16.dp),
            tint = tint
        )
    }
}
