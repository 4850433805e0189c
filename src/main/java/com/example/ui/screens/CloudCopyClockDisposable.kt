/*
 * Stops the local CLOUD_DRIVE_SYNC usage meter on dispose, but only while the open flag is set.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.util.FeatureUsageTracker

private class CloudCopyClockDisposable(
    private val context: Context,
    private val cloudCopyClockOpen: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is read at dispose time, so its latest value decides whether the meter is
        // stopped.
        if (cloudCopyClockOpen.value) {
            FeatureUsageTracker.stopLocalMeter(context, "CLOUD_DRIVE_SYNC")
        }
    }
}
