/*
 * Picks the moment the in-call timer counts from, and whether to show it at all. A start of 0
 * means hidden, so showsElapsedTimer is true only for an attended call with a positive start.
 */
package com.example.util

/**
 * Decides what the in-call timer shows.
 *
 * A call that was not [attended] has no timer.
 */
object CallTimerPolicy {

    /**
     * The wall-clock moment the timer counts from, or 0 to hide it.
     *
     * A recorded connect time wins; the requested start time stands in only
     * while no connect time has been captured.
     */
    fun startMillis(attended: Boolean, connectedStartMillis: Long, requestedStartMillis: Long): Long {
        if (!attended) return 0L
        // Negative values count as missing, just as zero does.
        if (connectedStartMillis > 0) return connectedStartMillis
        if (requestedStartMillis > 0) return requestedStartMillis
        // Attended, but neither time is known: the timer stays hidden.
        return 0L
    }

    /** Whether the timer and duration readout are shown at all. */
    fun showsElapsedTimer(attended: Boolean, startMillis: Long): Boolean =
        attended && startMillis > 0L
}
