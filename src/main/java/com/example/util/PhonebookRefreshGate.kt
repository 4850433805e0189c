/*
 * Rate-limits phonebook reads. tryAcquire grants a read only while visible and once the interval
 * since the last granted read has passed, then it stamps the time. cancelWait clears that stamp.
 */
package com.example.util

/**
 * Stops the phonebook from being read again before a minimum interval has passed
 * since the last read.
 */
class PhonebookRefreshGate(
    private val minimumIntervalMillis: Long,
    private val nowMillis: () -> Long,
) {
    /**
     * Null until the first granted read, which means no wait.
     */
    private var lastReadAtMillis: Long? = null

    /**
     * Decides whether the caller may read the phonebook now.
     *
     * A refusal never advances the clock, so the caller can keep asking and read the
     * phonebook as soon as the interval runs out.
     */
    fun tryAcquire(isVisible: Boolean): Boolean {
        if (!isVisible) return false
        if (millisUntilAllowed() > 0L) return false
        lastReadAtMillis = nowMillis()
        return true
    }

    /** Forgets the previous read, so the very next [tryAcquire] is not deferred. */
    fun cancelWait() {
        lastReadAtMillis = null
    }

    /** How long until a read is allowed again. Zero when free. */
    fun millisUntilAllowed(): Long {
        val lastRead = lastReadAtMillis ?: return 0L
        val elapsed = nowMillis() - lastRead
        // With an interval of 5000 and a last read at 1000, a time of 3000 leaves 3000 to wait. At
        // 7000 the wait is clamped to 0 instead of going negative.
        return (minimumIntervalMillis - elapsed).coerceAtLeast(0L)
    }
}
