/*
 * Keeps the Family Shield telemetry session in step with the active tab: it starts the session on
 * that tab and stops it on any other tab.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.State
import com.example.ui.WhoCallerTab
import com.example.util.FeatureUsageTracker

/**
 * Opens/closes the Family Shield page usage meter to match the active tab.
 * The meter only starts when the user has consented to it.
 */
fun updateFamilyShieldTelemetry(familyCircleMeterRunning: Boolean, context: Context, activeTab: State<WhoCallerTab>) {
    if (activeTab.value == WhoCallerTab.FAMILY_SHIELD) {
        // The session starts only when no meter is running and consent has been given, so coming
        // back to the tab while a meter is live starts no second session.
        if (!familyCircleMeterRunning && FeatureUsageTracker.hasUserConsented(context, "FAMILY_SHIELD_TELEMETRY")) {
            FeatureUsageTracker.startFeatureSession(
                context, "FAMILY_SHIELD_TELEMETRY", "Family Circle Safety & Protection"
            )
        }
    } else if (familyCircleMeterRunning) {
        FeatureUsageTracker.stopFeatureSession(context, "FAMILY_SHIELD_TELEMETRY", FeatureUsageTracker.StopReason.CLOUD_RECONCILE)
    }
}
