/*
 * Disposal hook that closes the radar meter under the weather-radar key when its effect leaves
 * composition, only if weather was enabled.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class RadarMeterDisposable(
    private val weatherEnabled: Boolean,
    private val radarMeter: SurfaceMeter,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        if (weatherEnabled) {
            radarMeter.close(context, "LOCATION_WEATHER_RADAR")
        }
    }
}
