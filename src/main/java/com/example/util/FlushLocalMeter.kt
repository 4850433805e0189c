/*
 * A suspending wrapper that passes straight to the tracker's flush and catches nothing.
 */
package com.example.util

import android.content.Context

// Flushes the pending usage of the local meter.
internal suspend fun flushLocalMeter(context: Context) {
    FeatureUsageTracker.flushPendingUsage(context)
}
