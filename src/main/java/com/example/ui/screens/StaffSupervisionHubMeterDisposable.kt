/*
 * Serves as the cleanup result of a composable effect. On disposal it stops the staff supervision
 * hub's local usage meter when built with metered true, and does nothing otherwise.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

class StaffSupervisionHubMeterDisposable(
    private val metered: Boolean,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        if (metered) {
            FeatureUsageTracker.stopLocalMeter(context, "STAFF_SUPERVISION_HUB")
        }
    }
}
