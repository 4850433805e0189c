/*
 * Implements the dispose half of a Compose DisposableEffect, pausing and then detaching whatever
 * osmdroid MapView the shared state currently holds.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.util.SafeLog

import org.osmdroid.views.MapView

/** Tears down the osmdroid view when leaving the supervision map. */
private class StaffFleetMapDisposer(
    private val mapViewRef: MutableState<MapView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // An Exception during teardown is logged rather than thrown out of dispose.
        try {
            mapViewRef.value?.onPause()
            mapViewRef.value?.onDetach()
        } catch (e: Exception) {
            SafeLog.w("StaffSupervision", "The team map did not close cleanly")
        }
    }
}
