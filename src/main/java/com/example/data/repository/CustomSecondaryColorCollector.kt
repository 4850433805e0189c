/*
 * Maps each DataStore Preferences snapshot it receives to one hex color string and passes it to
 * the wrapped collector. It prefers the DataStore value and uses the SharedPreferences one only
 * when the DataStore key is unset.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that reads the custom secondary color hex code, falling back to SharedPreferences.
 */
class CustomSecondaryColorCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val primary = value[Keys.CUSTOM_SECONDARY_COLOR_HEX]
        // A stored value is used even when it is empty; only a missing key triggers the fallback.
        if (primary != null) {
            collector.emit(primary)
        } else {
            collector.emit(repository.sharedPrefs.getString("custom_secondary_color_hex", "") ?: "")
        }
    }
}
