/*
 * Implements DisposableEffectResult, so it can be returned from a DisposableEffect. On dispose it
 * stops the "PETER_ENGLISH" local meter through the captured context.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

    /**
     * Stops the Peter English usage meter when the screen leaves composition.
     */
    internal class PeterEnglishMeterDisposer(private val context: Context) : DisposableEffectResult {
        override fun dispose() {
            FeatureUsageTracker.stopLocalMeter(context, "PETER_ENGLISH")
        }
    }
