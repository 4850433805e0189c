/*
 * Releases the map view when its effect leaves composition by pausing and then detaching it, and
 * logs any exception instead of rethrowing it.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.util.SafeLog

import org.osmdroid.views.MapView

private class FamilyShieldMapDispose(private val mapViewRef: MutableState<MapView?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Both calls are skipped while the reference is null.
            mapViewRef.value?.onPause()
            mapViewRef.value?.onDetach()
        } catch (e: Exception) {
            SafeLog.w("FamilyShieldScreen", "Something in this part did not work", e)
        }
    }
}
