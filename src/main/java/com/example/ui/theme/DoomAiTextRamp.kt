/*
 * Holds three text colors that buildDoomAiTextRamp solves to contrast ratios of 15, 6.4 and 5.6.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class DoomAiTextRamp(
    /** Titles — the loudest tone. */
    val title: Color,
    /** Ordinary body text. */
    val body: Color,
    /** Captions and quiet labels. */
    val caption: Color,
)
