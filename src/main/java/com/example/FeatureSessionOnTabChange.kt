/*
 * Ends the Auto Digital page usage session whenever the active tab is any tab other than Profile.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.State
import com.example.ui.WhoCallerTab
import com.example.util.FeatureUsageTracker

/** Stops the Auto Digital session while the Profile tab isn't active. */
fun stopAutoDigitalSessionOffProfile(context: Context, activeTab: State<WhoCallerTab>) {
    // The stop is called without first checking whether a session is running.
    if (activeTab.value != WhoCallerTab.PROFILE) {
        FeatureUsageTracker.stopFeatureSession(context, "AUTO_DIGITAL_PAGE", FeatureUsageTracker.StopReason.CLOUD_RECONCILE)
    }
}
