/*
 * Stops the SCRATCH_VOUCHER local meter in FeatureUsageTracker when the owning DisposableEffect
 * leaves composition or restarts.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

class ScratchCardDisposeEffect(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        FeatureUsageTracker.stopLocalMeter(context, "SCRATCH_VOUCHER")
    }
}
