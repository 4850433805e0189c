/*
 * Defines three fixed Compose colors shared as named backdrop constants.
 */
package com.example.util

import androidx.compose.ui.graphics.Color

object HologramBackdrop {
    val Void: Color = Color(0xFF01060D)

    val Deep: Color = Color(0xFF04101F)

    val Air: Color = Color(0xFF0A2340)
}
