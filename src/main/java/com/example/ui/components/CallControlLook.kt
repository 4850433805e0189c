package com.example.ui.components

import androidx.compose.ui.graphics.Color

// Colors of a call control button in one state.
private data class CallControlLook(
    val fill: Color,
    val border: Color,
    val glyph: Color,
    val glow: Color
)
