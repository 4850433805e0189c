/*
 * Describes one animated streak's colour slot, travel direction, size, speed, offsets and
 * brightness as plain values.
 */
package com.example.ui.components

internal data class DeckStreak(
    val colourIndex: Int,
    /** `true` when the streak travels right. */
    val travellingRight: Boolean,
    val lengthFraction: Float,
    val speed: Float,
    val verticalOffset: Float,
    val thicknessDp: Float,
    val phaseOffset: Float,
    val brightness: Float,
)
