/*
 * Compose disposal callback that pauses and then detaches the osmdroid MapView held in the shared
 * state, logging a warning instead of throwing if either call fails.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.util.SafeLog

import org.osmdroid.views.MapView

private class CustomerRadarMapDisposer(
    private val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Each call checks for null separately, so a missing map skips both.
            mapViewRef.value?.onPause()
            mapViewRef.value?.onDetach()
        } catch (e: Exception) {
            SafeLog.w("CustomerRadarMap", "Something in this part did not work", e)
        }
    }
}
