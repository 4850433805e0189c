/*
 * Computes a retry delay that doubles from one second for each attempt and is clamped to thirty
 * seconds.
 */
package com.example.util

import kotlin.ranges.coerceAtMost

/**
 * Exponential backoff schedule.
 *
 * Schedule: 1s, 2s, 4s, 8s, 16s, then capped at 30s.
 */
object RetryBackoff {

    const val BASE_DELAY_MS = 1_000L
    const val MAX_DELAY_MS  = 30_000L

    /** Milliseconds to wait before [attempt] (1-indexed). 0 at attempt <= 0. */
    fun delayMillis(attempt: Int): Long {
        if (attempt <= 0) return 0L
        var delay = BASE_DELAY_MS
        for (i in 1 until attempt) {
            // Stops doubling once the cap is reached, so attempt 7 returns 30000.
            if (delay >= MAX_DELAY_MS) return MAX_DELAY_MS
            delay = delay shl 1  // ×2
        }
        return delay.coerceAtMost(MAX_DELAY_MS)
    }
}
