package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Visual state for the capsule.
 */
data class LegacyCapsuleLook(
    val shape: Shape,
    val container: Color,
    val border: BorderStroke?,
    val tint: Color
)
