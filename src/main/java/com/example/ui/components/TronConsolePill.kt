package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A pill-slot action in the console row: a label, an icon, a tap handler, whether it is
 * enabled, and an optional test tag.
 */
data class TronConsolePill(
        val label: String,
        val icon: ImageVector,
        val onClick: () -> Unit,
        val enabled: Boolean = true,
        val testTag: String? = null,
)
