/*
 * Emits the world-clock cities JSON string for each Preferences snapshot and never emits null.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorldClockCitiesJsonCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val dsValue = value[UserPreferencesRepository.Keys.WORLD_CLOCK_CITIES_JSON]
        // The value is the DataStore string, else the sharedPrefs string, else empty. The trailing
        // elvis is needed because getString is declared nullable.
        val finalValue =
            dsValue
                ?: repository.sharedPrefs.getString(
                    "world_clock_cities_json",
                    "",
                ) ?: ""
        collector.emit(finalValue)
    }
}
