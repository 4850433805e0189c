/*
 * Stops the weather auto-refresh when its owning effect is disposed, but only if it was created as
 * standalone.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.example.util.WeatherService

private class WeatherSubheaderAutoRefreshDisposable(
    private val standalone: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        if (standalone) WeatherService.stopAutoRefresh()
    }
}
