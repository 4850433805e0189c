/*
 * Cleanup result for a Compose DisposableEffect that stops the CLOUD_DRIVE_SYNC local meter when
 * the effect leaves composition.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.util.FeatureUsageTracker

class CloudCopyClockDisposer(
    private val context: Context,
    private val cloudCopyClockOpenedHere: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is read at dispose time rather than at construction, so a late change to it
        // still decides whether the meter stops.
        if (cloudCopyClockOpenedHere.value) {
            FeatureUsageTracker.stopLocalMeter(context, "CLOUD_DRIVE_SYNC")
        }
    }
}
