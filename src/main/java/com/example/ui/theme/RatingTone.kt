/*
 * Groups the background, border, text and icon colors into one value-compared set.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class RatingTone(
    val background: Color,
    val border: Color,
    val text: Color,
    val icon: Color,
)
