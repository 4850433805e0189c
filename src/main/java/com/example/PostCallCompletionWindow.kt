/*
 * Decides whether the post-call completion window may close itself by measuring the time since the
 * call ended against a minimum visible duration. mayAutoClose refuses while the panel is open or a
 * rating was submitted, then defers to remainingVisibleMillis.
 */
package com.example

/**
 * When the completion window may be dismissed automatically.
 */
object PostCallCompletionWindow {
    const val MIN_VISIBLE_MS = 10_000L

    fun mayAutoClose(
        callEndedAtMillis: Long,
        nowMillis: Long,
        panelOpen: Boolean,
        ratingSubmitted: Boolean,
        minVisibleMillis: Long = MIN_VISIBLE_MS,
    ): Boolean {
        if (panelOpen) return false
        if (ratingSubmitted) return false
        return remainingVisibleMillis(callEndedAtMillis, nowMillis, minVisibleMillis) <= 0L
    }

    fun remainingVisibleMillis(
        callEndedAtMillis: Long,
        nowMillis: Long,
        minVisibleMillis: Long = MIN_VISIBLE_MS,
    ): Long {
        // An end time of zero or less returns the full minimum.
        if (callEndedAtMillis <= 0L) return minVisibleMillis
        val elapsedMillis = nowMillis - callEndedAtMillis
        val remainingMillis = minVisibleMillis - elapsedMillis
        // The result is clamped at zero. For example, a call that ended at 1_000 leaves 7_000 ms
        // at now 4_000 and 0 at now 12_000.
        return if (remainingMillis > 0L) remainingMillis else 0L
    }
}
