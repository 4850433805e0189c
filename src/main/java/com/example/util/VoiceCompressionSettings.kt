/*
 * Immutable compressor parameters, filled from constants by VoiceBoostChain.compressionSettings.
 */
package com.example.util

data class VoiceCompressionSettings(
    val thresholdDb: Float,
    val ratio: Float,
    val kneeDb: Float,
    val attackMs: Float,
    val releaseMs: Float,
)
