/*
 * Disposal hook that stops the periodic weather refresh when its effect leaves composition, but
 * only if weather was enabled.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.example.util.WeatherService

/**
 * Stops WeatherService's periodic refresh when the effect is disposed, if weather was enabled.
 */
private class WeatherAutoRefreshDisposable(
    private val weatherEnabled: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        if (weatherEnabled) WeatherService.stopAutoRefresh()
    }
}
