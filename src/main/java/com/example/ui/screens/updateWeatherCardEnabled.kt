/*
 * Saves whether the weather card is shown and, when it is turned off, stops the radar usage meter
 * as well.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.util.FeatureUsageTracker

/** Turning the weather card off also stops the local radar usage meter. */
suspend fun updateWeatherCardEnabled(repository: UserPreferencesRepository, isOn: Boolean, context: Context) {
    // The preference is written first, so if saving throws, the meter keeps running.
    repository.setWeatherCardEnabled(isOn)
    if (!isOn) {
        FeatureUsageTracker.stopLocalMeter(
            context,
            "LOCATION_WEATHER_RADAR",
        )
    }
}
