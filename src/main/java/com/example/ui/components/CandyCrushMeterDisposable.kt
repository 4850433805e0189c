/*
 * Cleanup result for a Compose disposable effect that stops the "CANDY_MATCH_MINI" usage meter
 * when the effect is disposed.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

class CandyCrushMeterDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        FeatureUsageTracker.stopLocalMeter(context, "CANDY_MATCH_MINI")
    }
}
