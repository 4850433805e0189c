/*
 * Resolves the typed city through WeatherService.askThePhoneForAPlace. On a match it saves the
 * place's name, coordinates and time zone to the weather cache preferences, copies the same values
 * into WeatherService.manualPlaceKnown, forces a refresh and reports true on the main thread. With
 * no match it logs the failure and reports false.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the city the person typed and, when found, saves it as the manual weather location and
 * refreshes the weather. [onComplete] is called on the main thread with true when the place was
 * found and false when it was not.
 */
internal suspend fun setManualCity(context: Context, cityName: String, onComplete: (Boolean) -> Unit) {
    // The words the person typed, with any stray spaces taken off the ends.
    val typedCityName = cityName.trim()

    val settledPlace = WeatherService.askThePhoneForAPlace(context, typedCityName)

    if (settledPlace != null) {
        context.getSharedPreferences("whocaller_weather_cache", Context.MODE_PRIVATE).edit().apply {
            putString("manual_city_override", settledPlace.name)
            putFloat("manual_lat_override", settledPlace.latitude.toFloat())
            putFloat("manual_lon_override", settledPlace.longitude.toFloat())
            putString("manual_zone_override", settledPlace.timeZoneId)
            // apply() updates the preferences in memory at once and writes to disk in the
            // background, so this function does not wait on storage.
            apply()
        }
        WeatherService.manualPlaceKnown = WeatherService.ManualPlace(
            settledPlace.latitude,
            settledPlace.longitude,
            settledPlace.name,
            settledPlace.timeZoneId
        )
        // Passes true here, while the periodic refresh relies on the default value.
        WeatherService.refreshWeather(context, true)
        withContext(Dispatchers.Main) {
            onComplete(true)
        }
        // Returning here keeps onComplete from also being called with false.
        return
    }

    // The log line does not name the place that could not be found.
    SafeLog.e("WeatherService", "The place that was typed could not be found")
    withContext(Dispatchers.Main) {
        onComplete(false)
    }
}
