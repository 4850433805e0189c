/*
 * Disposal hook for a Compose effect that ends the tracked feature session when the effect leaves
 * composition.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

/**
 * Stops the instant chat feature session when the effect is disposed, reporting
 * [FeatureUsageTracker.StopReason.CRASH_RECOVERY].
 */
internal class FeatureSessionStop(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        // Every disposal reports the same fixed feature name and stop reason.
        FeatureUsageTracker.stopFeatureSession(
            context,
            "INSTANT_CHAT",
            FeatureUsageTracker.StopReason.CRASH_RECOVERY
        )
    }
}
