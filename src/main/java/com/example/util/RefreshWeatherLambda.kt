/*
 * Runs one weather lookup as a suspend function value.
 */
package com.example.util

import android.content.Context

private class RefreshWeatherLambda(private val context: Context) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            WeatherService.lookUpTheSky(context)
        } finally {
            // This runs even when the lookup throws, so isRefreshing cannot stay true.
            WeatherService.isRefreshing = false
        }
    }
}
