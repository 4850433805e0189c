/*
 * Stops the weather auto-refresh on disposal if weather was enabled; the flag is captured at
 * construction, not read again.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.example.util.WeatherService

private class SummaryWeatherAutoRefreshDisposable(
    private val weatherEnabled: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        if (weatherEnabled) {
            WeatherService.stopAutoRefresh()
        }
    }
}
