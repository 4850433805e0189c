/*
 * Compose disposal callback that ends the DAILY_HEALTH_TRACKER feature usage session whenever the
 * effect is disposed, tagging the stop with the CRASH_RECOVERY reason.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

private class DailyHealthTrackerDisposer(private val context: Context) : DisposableEffectResult {
    override fun dispose() = FeatureUsageTracker.stopFeatureSession(
        context,
        "DAILY_HEALTH_TRACKER",
        FeatureUsageTracker.StopReason.CRASH_RECOVERY
    )
}
