/*
 * Ends the local usage meter for "DJ_PARTY" with the captured context when the DisposableEffect
 * returning this result is disposed.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

private class StopLocalMeterOnDispose(
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops the DJ party meter when the dialog leaves composition.
        FeatureUsageTracker.stopLocalMeter(context, "DJ_PARTY")
    }
}
