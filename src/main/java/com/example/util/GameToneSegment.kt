package com.example.util

/**
 * One note of a bundled effect: a sine plus a quiet octave above it, shaped by a
 * short attack and a longer release so no note starts or stops with a click.
 */
data class GameToneSegment(
    val frequencyHz: Double,
    val durationMs: Int,
    /** Peak level of the note, 0..1, before master volume. */
    val amplitude: Float,
)
