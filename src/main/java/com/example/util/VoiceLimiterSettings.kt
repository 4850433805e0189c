/*
 * Immutable limiter parameters, filled by VoiceBoostChain.limiterSettings with a -1 dB ceiling.
 */
package com.example.util

data class VoiceLimiterSettings(
    val ceilingDb: Float,
    val ratio: Float,
    val attackMs: Float,
    val releaseMs: Float,
)
