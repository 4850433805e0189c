/*
 * Decides whether a stored caller verdict has expired. It reads the arrival time from the version
 * stamp through VerdictStamp and the lifetime from cacheTtlSeconds. Only verdicts that
 * VerdictStamp marks as directory answers can ever expire.
 */
package com.example.util

import com.example.data.model.CallerEntity

/**
 * Whether a stored directory verdict has outlived its lifetime.
 *
 * Pure logic with no Android dependency, so it can be unit-tested on the JVM.
 */
object VerdictFreshness {

    /** How long a verdict is trusted when it declares no lifetime of its own: one day. */
    const val DEFAULT_TTL_SECONDS: Long = 24 * 60 * 60L

    /** When the verdict arrived, read from its version stamp. */
    fun arrivedAtOf(row: CallerEntity): Long = VerdictStamp.arrivedAtOf(row.verdictVersion)

    /** The lifetime this verdict declares. Zero or missing is treated as [DEFAULT_TTL_SECONDS]. */
    fun ttlSecondsOf(row: CallerEntity): Long =
        row.cacheTtlSeconds?.takeIf { it > 0 } ?: DEFAULT_TTL_SECONDS

    /**
     * True once [row]'s lifetime has elapsed as of [nowMillis]. The boundary is inclusive — at the
     * stated lifetime the verdict has expired. A directory verdict whose arrival time is unreadable
     * (zero or less) counts as expired. A non-directory verdict never expires.
     */
    fun isExpired(row: CallerEntity, nowMillis: Long): Boolean {
        if (!VerdictStamp.isDirectoryAnswer(row.verdictVersion)) return false
        val arrivedAt = arrivedAtOf(row)
        if (arrivedAt <= 0L) return true
        // The check works in milliseconds. With a 3600 s lifetime and arrival at 1,000,000 ms, the
        // verdict expires at exactly 4,600,000 ms. A negative cacheTtlSeconds also falls back to
        // the one-day default.
        return nowMillis - arrivedAt >= ttlSecondsOf(row).coerceAtLeast(0L) * 1000L
    }
}
