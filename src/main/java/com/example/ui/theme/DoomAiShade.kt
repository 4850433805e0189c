/*
 * Pairs a hue in degrees with a saturation and leaves lightness unset.
 */
package com.example.ui.theme

internal data class DoomAiShade(val hue: Float, val saturation: Float)
