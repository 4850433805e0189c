/*
 * Converts an RSSI value into a warmth percentage, a closeness band and signal bars, and smooths
 * successive values. Callers feed each smoothed result back as previous on the next update.
 * isReadingFresh decides whether the last reading may still be used.
 */
package com.example.util

import kotlin.math.roundToInt

object FindMyPhoneSignal {
    const val RSSI_FLOOR = -100
    const val RSSI_CEILING = -40
    const val WARMTH_MIN = 0
    const val WARMTH_MAX = 100
    const val DEFAULT_SMOOTHING = 0.35

    /** Readings older than this are treated as stale. */
    const val DEFAULT_MAX_SIGNAL_AGE_MILLIS = 15_000L

    /**
     * Maps the clamped range -100..-40 linearly onto 0..100. For example, -70 sits 30 of 60 steps
     * up, giving 50.
     */
    fun warmthPercent(rssi: Int): Int =
        ((rssi.coerceIn(RSSI_FLOOR, RSSI_CEILING) - RSSI_FLOOR).toDouble() / (RSSI_CEILING - RSSI_FLOOR) * 100.0)
            .roundToInt()
            .coerceIn(WARMTH_MIN, WARMTH_MAX)

    /**
     * Bands use raw RSSI, not warmth. For example, -70 is CLOSER, since it is at or above -72 but
     * below -60.
     */
    fun distanceBand(rssi: Int): ClosenessBand = when {
        rssi >= VERY_CLOSE_ABOVE -> ClosenessBand.VERY_CLOSE
        rssi >= CLOSER_ABOVE -> ClosenessBand.CLOSER
        rssi >= WARM_ABOVE -> ClosenessBand.WARM
        else -> ClosenessBand.FAR
    }

    fun reading(rssi: Int): FindMyPhoneReading {
        val pct = warmthPercent(rssi)
        return FindMyPhoneReading(
            band = distanceBand(rssi),
            warmthPercent = pct,
            bars = barsFor(pct)
        )
    }

    fun smoothWarmth(previous: Int?, next: Int, alpha: Double = DEFAULT_SMOOTHING): Int =
        blend(previous, next, alpha, WARMTH_MIN, WARMTH_MAX)

    fun smoothRssi(previous: Int?, next: Int, alpha: Double = DEFAULT_SMOOTHING): Int =
        blend(previous, next, alpha, RSSI_FLOOR, RSSI_CEILING)

    /**
     * Exponential moving average. A null previous returns the clamped new value. With previous 40,
     * next 80 and alpha 0.35, the result is 40 + 0.35 × 40 = 54.
     */
    private fun blend(previous: Int?, next: Int, alpha: Double, min: Int, max: Int): Int {
        val target = next.coerceIn(min, max)
        if (previous == null) return target
        val old = previous.coerceIn(min, max)
        val a = alpha.coerceIn(0.0, 1.0)
        return (old + a * (target - old)).roundToInt().coerceIn(min, max)
    }

    fun barsFor(warmthPercent: Int): Int = when {
        warmthPercent >= 85 -> 4
        warmthPercent >= 60 -> 3
        warmthPercent >= 30 -> 2
        warmthPercent > 0 -> 1
        else -> 0
    }

    /** True while the last heard RSSI is recent enough to trust; a timestamp in the future counts as fresh. */
    fun isReadingFresh(
        lastHeardAtMillis: Long,
        nowMillis: Long,
        maxAgeMillis: Long = DEFAULT_MAX_SIGNAL_AGE_MILLIS
    ): Boolean {
        // A zero or negative timestamp means nothing has been heard yet.
        if (lastHeardAtMillis <= 0L) return false
        val age = nowMillis - lastHeardAtMillis
        if (age < 0L) return true
        return age <= maxAgeMillis
    }

    private const val VERY_CLOSE_ABOVE = -60
    private const val CLOSER_ABOVE = -72
    private const val WARM_ABOVE = -85
}
