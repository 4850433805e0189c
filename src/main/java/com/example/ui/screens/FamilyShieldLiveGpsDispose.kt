/*
 * Stops the local usage meter for the family shield live GPS feature when its effect leaves
 * composition.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

private class FamilyShieldLiveGpsDispose(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        com.example.util.FeatureUsageTracker.stopLocalMeter(context, "FAMILY_SHIELD_LIVE_GPS")
    }
}
