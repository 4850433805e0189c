/*
 * Pair of radar colors: the accent and the sweep.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

private data class CustomerRadarPalette(
    val accent: Color,
    val sweep: Color
)
