/*
 * Stops a feature-usage meter when a Compose disposable effect ends, using the tag and context
 * captured at construction.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

/** Stops the local meter for [tag], if any, when disposed. */
class LearningContentMeterDisposable(private val tag: String?, private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        // A null tag skips the tracker call entirely.
        tag?.let { FeatureUsageTracker.stopLocalMeter(context, it) }
    }
}
