package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bundled amber palette colors for one glance-state role.
 */
internal data class AmberTone(
    val fill: Color,
    val fillSoft: Color,
    val text: Color,
    val textStrong: Color,
    val textRating: Color,
    val icon: Color,
    val starIcon: Color,
    val border: Color,
    val starBorder: Color
)
