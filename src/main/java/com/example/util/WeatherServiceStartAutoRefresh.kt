/*
 * Calls WeatherService.refreshWeather in an endless loop, every 900,000 ms (15 minutes), starting
 * only after one full wait. It stops only when the calling coroutine is cancelled, which delay
 * observes.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Refreshes the weather every 15 minutes for as long as the coroutine runs.
 */
internal suspend fun startAutoRefresh(context: Context) {
    // Wait 15 minutes before the first automatic update.
    delay(900_000L)
    while (true) {
        // Refresh the weather with the default, non-forced setting.
        WeatherService.refreshWeather(context)
        // Wait another 15 minutes before the next update.
        delay(900_000L)
    }
}
