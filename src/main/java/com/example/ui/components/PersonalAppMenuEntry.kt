package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One row in the personal app menu. */
internal data class PersonalAppMenuEntry(
    val id: String,
    val label: String,
    val subtitle: String,
    val icon: ImageVector,
    val isAvailable: Boolean = true,
    val onSelect: () -> Unit,
    val isSelected: (() -> Boolean)? = null,
    val iconTint: Color? = null,
)
