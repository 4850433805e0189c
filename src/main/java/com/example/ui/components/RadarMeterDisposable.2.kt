/*
 * Ties closing the radar meter to the disposal of a Compose effect.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the radar meter for the real-time spam shield when the effect leaves.
 */
class RadarMeterDisposable(
    private val radarMeter: SurfaceMeter,
    private val context: Context,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, and it closes the
     * meter under the real-time spam shield key.
     */
    override fun dispose() {
        radarMeter.close(context, "REALTIME_SPAM_SHIELD")
    }
}
