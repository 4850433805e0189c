/*
 * Emits the world-clock-enabled Boolean for each DataStore Preferences snapshot it receives.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorldClockEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val dsValue = value[UserPreferencesRepository.Keys.WORLD_CLOCK_ENABLED]
        // Unlike the header flags, the fallback default is true. With no DataStore entry and no
        // sharedPrefs entry, the world clock counts as enabled.
        val finalValue =
            dsValue
                ?: repository.sharedPrefs.getBoolean(
                    "world_clock_enabled",
                    true,
                )
        collector.emit(finalValue)
    }
}
