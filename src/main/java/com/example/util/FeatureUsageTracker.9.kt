/*
 * Holds the data shapes for per-minute feature billing: catalogue entries with rates, a mutable
 * timing record for one running session, and the outcome of settling a batch of usage tags.
 */
package com.example.util

import android.os.SystemClock

class FeatureUsageTracker {
    /**
     * Every flag defaults to false except keepsPendingUsage, so a default plan settles no tags and
     * keeps pending usage.
     */
    data class BatchSettlementPlan(
        val settledTags: Set<String> = emptySet(),
        val pendingTags: Set<String> = emptySet(),
        val pendingReasons: Map<String, String> = emptyMap(),
        val isWholeBatchAccepted: Boolean = false,
        val isMonetaryRefusal: Boolean = false,
        val isAuthFailure: Boolean = false,
        val isTransportFailure: Boolean = false,
        val opensPaymentScreen: Boolean = false,
        val keepsPendingUsage: Boolean = true,
        val asksMasterForFigures: Boolean = false
    )

    /**
     * When omitted, computeCreditsPerMinute copies ratePerMinuteInr, so a rate of 2.5 also yields
     * 2.5 credits.
     */
    data class FeatureMetadata(
        val tag: String,
        val title: String,
        val category: String,
        val icon: String,
        val description: String,
        val ratePerMinuteInr: Double = 0.0,
        val isDefaultActive: Boolean = false,
        val computeCreditsPerMinute: Double = ratePerMinuteInr
    )

    /**
     * lastRealtimeMark defaults to SystemClock.elapsedRealtime() at construction, a monotonic
     * clock unaffected by wall-clock changes.
     */
    data class FeatureSessionInfo(
        val featureTag: String,
        val startTimeMs: Long,
        var totalElapsedSeconds: Long = 0L,
        var minutesBilled: Int = 0,
        var lastBilledElapsedMinutes: Int = 0,
        var isPaused: Boolean = false,
        var lastRealtimeMark: Long = SystemClock.elapsedRealtime()
    )


}
