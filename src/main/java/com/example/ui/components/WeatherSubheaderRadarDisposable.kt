/*
 * When its owning effect is disposed, closes the radar meter under the LOCATION_WEATHER_RADAR key,
 * using the context captured at creation.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class WeatherSubheaderRadarDisposable(
    private val radarMeter: SurfaceMeter,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        radarMeter.close(context, "LOCATION_WEATHER_RADAR")
    }
}
