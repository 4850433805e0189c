/*
 * Holds the three Compose colors for one tag: container, content and border.
 */
package com.example.util

import androidx.compose.ui.graphics.Color

data class TagColorScheme(
    val bgColor: Color,
    val textColor: Color,
    val borderColor: Color
)
