/*
 * Closes down the held map view when the effect leaves composition: it pauses the view, then
 * detaches it, and logs any exception instead of throwing it.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.SafeLog

/**
 * Pauses and detaches the map when the sheet closes, then lets go of it.
 */
internal class LocationShareMapDisposable(private val mapHolder: LocationShareMapHolder) : DisposableEffectResult {
    override fun dispose() {
        try {
            mapHolder.view?.onPause()
            mapHolder.view?.onDetach()
        } catch (exception: Exception) {
            SafeLog.w(
                "LocationShareSheet",
                "The map could not be closed down",
                exception
            )
        }
        // These are cleared even if closing failed, so the holder never keeps a dead view or
        // circle.
        mapHolder.view = null
        mapHolder.circle = null
    }
}
