/*
 * Ends the BLUETOOTH_PHONE_FINDER feature session when the owning Compose effect is disposed,
 * reporting CRASH_RECOVERY as the stop reason.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

class FeatureSessionDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        FeatureUsageTracker.stopFeatureSession(
            context,
            "BLUETOOTH_PHONE_FINDER",
            FeatureUsageTracker.StopReason.CRASH_RECOVERY
        )
    }
}
