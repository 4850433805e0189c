/*
 * Maps each preferences snapshot to the weather card flag, with the stored key winning over the
 * shared preferences fallback.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the weather card setting for each preferences snapshot. */
class WeatherCardCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Falls back to the SharedPreferences value, default ON.
        val v = prefs[UserPreferencesRepository.Keys.WEATHER_CARD_ENABLED]
            ?: repository.sharedPrefs.getBoolean("weather_card_enabled", true)
        // One value is emitted per snapshot, even if unchanged.
        collector.emit(v)
    }
}
