package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** One colour stop of a hologram aura. */
data class HologramAuraStop(
    val position: Float, val color: Color)
