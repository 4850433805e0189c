/*
 * Pure functions that turn a stream's current or saved volume and its maximum into the volume to
 * set when restoring, boosting for calls or ducking, and that give the booster's on/off verdict
 * and the speech volume. Every volume function treats a maximum of zero or less as unknown, and
 * then only floors the input at zero.
 */
package com.example.util

/**
 * The volume maths behind the Speaker Booster.
 *
 * A few arithmetic functions with boundaries worth protecting: a stream volume is
 * never pushed past its maximum and never stepped below zero.
 */
object AudioBoostPolicy {

    /**
     * The media volume to restore when boosting stops, clamped into the stream's
     * valid range. Without a known maximum only the lower bound is applied.
     */
    fun volumeToRestore(previousVolume: Int, maxVolume: Int): Int {
        if (maxVolume <= 0) return previousVolume.coerceAtLeast(0)
        // Example: a previous volume of 20 with maximum 15 restores 15, and a previous volume of
        // -3 restores 0.
        return previousVolume.coerceIn(0, maxVolume)
    }

    /**
     * The media volume to set while call audio is routed to the speaker: the
     * maximum, or the current volume (not below zero) when no maximum is known.
     */
    fun voicePathVolume(currentVolume: Int, maxVolume: Int): Int {
        if (maxVolume <= 0) return currentVolume.coerceAtLeast(0)
        // With a known maximum the current volume is ignored and the maximum is always returned.
        return maxVolume
    }

    /**
     * The media volume lowered by [steps], kept within the stream's range.
     * Negative steps are treated as zero.
     */
    fun duckedVolume(currentVolume: Int, maxVolume: Int, steps: Int): Int {
        if (maxVolume <= 0) return currentVolume.coerceAtLeast(0)
        // Example: current 10, maximum 15 and 3 steps give 7; -2 steps count as 0 and give 10; 12
        // steps give 0 through the lower bound.
        return (currentVolume - steps.coerceAtLeast(0)).coerceIn(0, maxVolume)
    }

    /**
     * Whether the booster counts as on: it is active if *either* the volume change
     * or the gain was applied, and only reports failure when both were not.
     */
    fun resolveEnabled(volumeApplied: Boolean, gainApplied: Boolean): Boolean =
        volumeApplied || gainApplied

    /**
     * The TTS engine volume to use: full volume normally, a little less while the
     * boost is applied.
     */
    fun speechVolume(boostApplied: Boolean): Float = if (boostApplied) 0.8f else 1.0f
}
