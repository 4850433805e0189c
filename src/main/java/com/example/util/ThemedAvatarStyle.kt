package com.example.util

import androidx.compose.ui.graphics.Color

/**
 * Immutable theme-aware avatar palette.
 */
data class ThemedAvatarStyle(
    val backgroundColor: Color,
    val contentColor: Color,
    val borderColor: Color
)
