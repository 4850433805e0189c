/*
 * Places one star by fractional position, with a radius in dp and a phase.
 */
package com.example.ui.components

internal data class DeckStar(
    val xFraction: Float,
    val yFraction: Float,
    val radiusDp: Float,
    val phase: Float,
)
