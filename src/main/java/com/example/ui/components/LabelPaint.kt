/*
 * Holds a chip's container fill, text colour and border colour.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

data class LabelPaint(
    val container: Color,
    val content: Color,
    val border: Color
)
