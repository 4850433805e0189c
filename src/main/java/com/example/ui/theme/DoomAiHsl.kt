/*
 * Holds one color as hue, saturation and lightness values.
 */
package com.example.ui.theme

import androidx.compose.runtime.Immutable

@Immutable
private data class DoomAiHsl(
    val hue: Float,
    val saturation: Float,
    val lightness: Float,
)
