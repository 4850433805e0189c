/*
 * On disposal, closes the radar meter under the weather-radar key if weather was enabled, using
 * the context captured at construction.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class SummaryRadarMeterDisposable(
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
