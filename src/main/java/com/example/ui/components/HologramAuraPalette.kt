package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** Colours of a hologram aura, with an overall intensity. */
data class HologramAuraPalette(
    val coreColor: Color,
    val midColor: Color,
    val rimColor: Color,
    val edgeFadeColor: Color,
    val horizonColor: Color,
    val scanColor: Color,
    val intensity: Float = 1f,
)
