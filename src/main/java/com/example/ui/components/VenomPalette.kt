package com.example.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Colour set used by the UI components.
 */
data class VenomPalette(
    val plate: Color,
    val field: Color,
    val accent: Color,
    val accentBright: Color,
    val energy: Color,
    val readout: Color,
    val readoutBody: Color,
    val readoutDim: Color,
    val hudAmber: Color,
)
