/*
 * Serves as a DisposableEffect result whose dispose stops the CALENDAR_ALARM_TRACKER session
 * through FeatureUsageTracker, once per effect disposal.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

private class CalendarAlarmSessionDisposable(
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop the session when the screen leaves composition
        FeatureUsageTracker.stopFeatureSession(
            context,
            "CALENDAR_ALARM_TRACKER",
            FeatureUsageTracker.StopReason.CRASH_RECOVERY,
        )
    }
}
