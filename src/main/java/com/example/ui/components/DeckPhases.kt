/*
 * Bundles the animated float states that drive each background layer of the deck, one per layer
 * plus a vertical parallax phase. still builds a motionless set.
 */
package com.example.ui.components

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Animation phases of the deck's background layers.
 */
internal class DeckPhases(
    val grid: State<Float>,
    val streak: State<Float>,
    val ray: State<Float>,
    val raySpin: State<Float>,
    val breath: State<Float>,
    val washPulse: State<Float>,
    val ring: State<Float>,
    val scan: State<Float>,
    /** Vertical parallax phase. */
    val parallax: State<Float>,
) {
    companion object {
        /** Rest state: all phases share one state held at 0. */
        fun still(): DeckPhases {
            // Shared by all nine fields, so they always read the same value; only this local holds
            // it writable.
            val zero = mutableStateOf(0f)
            return DeckPhases(
                grid = zero,
                streak = zero,
                ray = zero,
                raySpin = zero,
                breath = zero,
                washPulse = zero,
                ring = zero,
                scan = zero,
                parallax = zero,
            )
        }
    }
}
