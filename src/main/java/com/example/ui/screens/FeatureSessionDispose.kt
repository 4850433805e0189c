/*
 * Ends a Compose DisposableEffect with a single tracker call, passing null as the last argument.
 * The Context given at construction stays referenced until dispose runs.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.FeatureUsageTracker

/**
 * Updates the EXPANDED_PINNED_CONTACTS feature usage session when this effect
 * leaves the composition.
 */
private class FeatureSessionDispose(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        FeatureUsageTracker.switchFeatureSession(context, "EXPANDED_PINNED_CONTACTS", null)
    }
}
