/*
 * Closes the usage-tracking session for the marketplace feature when its DisposableEffect is
 * disposed.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

// Ends the marketplace feature session when the screen leaves composition.
private class MarketplaceSessionDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        // The reason passed is always CRASH_RECOVERY, whatever caused the disposal.
        FeatureUsageTracker.stopFeatureSession(
            context,
            "WHOCALLER_MARKETPLACE",
            FeatureUsageTracker.StopReason.CRASH_RECOVERY
        )
    }
}
