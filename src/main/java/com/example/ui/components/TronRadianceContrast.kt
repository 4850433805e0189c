package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** A ground colour with its relative luminance and contrast ratio. */
data class TronRadianceContrast(
    val ground: Color,
    val luminance: Float,
    val ratio: Float,
)
