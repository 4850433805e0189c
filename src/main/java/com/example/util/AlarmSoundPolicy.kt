/*
 * Holds the plain numbers and arithmetic for how loud and how long an alarm sounds;
 * AlarmSoundPlayer reads them, and they need no device state.
 */
package com.example.util

import kotlin.math.ceil

/**
 * What the alarm sound is told to do.
 *
 * The sound stops by itself after [MAX_RING_MILLIS], so a forgotten alarm cannot
 * ring all night.
 *
 * The alarm stream's own volume is kept at no less than a fraction of its maximum
 * so the sound is clearly loud.
 */
object AlarmSoundPolicy {

    /** How long the alarm rings on its own before it gives up and stops. */
    const val MAX_RING_MILLIS: Long = 10L * 60L * 1000L

    /** The alarm stream is raised until at least this fraction of its maximum. */
    const val MINIMUM_ALARM_VOLUME_FRACTION = 0.90f

    /** The MediaPlayer volume of a quiet alarm. */
    const val QUIET_VOLUME = 0.15f

    /** The full MediaPlayer volume. */
    const val FULL_VOLUME = 1.0f

    /** When the alarm should be cut off, given when it started and how long it may ring. */
    fun ringEndsAt(ringStartedAtMillis: Long, maxRingMillis: Long = MAX_RING_MILLIS): Long {
        // A negative limit is treated as zero, so the end is never before the start. With the
        // default ten minutes, a ring that starts at 1,000 ends at 601,000.
        return ringStartedAtMillis + maxRingMillis.coerceAtLeast(0L)
    }

    /** True once the alarm has rung long enough that it should stop by itself. */
    fun shouldStopByItself(
        ringStartedAtMillis: Long,
        nowMillis: Long,
        maxRingMillis: Long = MAX_RING_MILLIS
    ): Boolean {
        // Reaching the end exactly counts as over, so at 601,000 this is already true.
        return nowMillis >= ringEndsAt(ringStartedAtMillis, maxRingMillis)
    }

    /**
     * The volume, as a whole number of steps, to set the alarm stream to. Never
     * below one step, never above what the stream allows.
     */
    fun alarmVolumeFor(
        maxVolume: Int,
        minimumFraction: Float = MINIMUM_ALARM_VOLUME_FRACTION
    ): Int {
        // A stream that reports no steps still gets one.
        if (maxVolume <= 0) return 1
        // The product is rounded up. Max 7 gives 6.3, so 7; max 1 gives 0.9, so 1.
        val target = ceil(maxVolume * minimumFraction).toInt()
        return target.coerceIn(1, maxVolume)
    }

    /**
     * The MediaPlayer volume, from 0.0 to 1.0. A quiet alarm plays at
     * [QUIET_VOLUME]; every other alarm plays at full.
     */
    fun volumeFor(quiet: Boolean): Float {
        return if (quiet) QUIET_VOLUME else FULL_VOLUME
    }
}
