package com.example.util

/**
 * Snapshot of active Voice Boost state, exposed for status output.
 *
 * The [effectsApplied] list enumerates the audio effects that were applied.
 */
data class VoiceBoostStatus(
    val boostActive: Boolean,
    val volumeApplied: Boolean,
    val audioSessionId: Int,
    val loudnessGainMb: Int,
    val effectsApplied: List<String>,
)
