/*
 * Exposes the custom secondary color as a Flow of hex strings. Each collection subscribes to the
 * Preferences source and emits one string per snapshot, taking the DataStore value first and the
 * SharedPreferences value second.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation that reads the custom secondary color hex code, falling back to SharedPreferences.
 */
class CustomSecondaryColorFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { value ->
            val primary = value[Keys.CUSTOM_SECONDARY_COLOR_HEX]
            if (primary != null) {
                collector.emit(primary)
            } else {
                // When the key is missing from both stores, the result is an empty string rather
                // than null.
                collector.emit(repository.sharedPrefs.getString("custom_secondary_color_hex", "") ?: "")
            }
        }
    }
}
