/*
 * A suspending entry point that hands pending-usage flushing to FeatureUsageTracker.
 */
package com.example.util

import android.content.Context

suspend fun flushPendingUsageAfterConsent(context: Context) {
    FeatureUsageTracker.flushPendingUsage(context)
}
