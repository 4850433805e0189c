package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A paired light: a core color, a hot color, a glow radius, and an intensity. */
data class TronEnergyPair(
        val core: Color,
        val hot: Color,
        val glowRadius: Dp,
        val intensity: Float,
)
