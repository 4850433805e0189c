/*
 * Stops the local usage meter for remote care alarms when its effect leaves composition, using the
 * stored context.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

private class FamilyShieldRemoteCareDispose(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        com.example.util.FeatureUsageTracker.stopLocalMeter(context, "REMOTE_CARE_ALARMS")
    }
}
