/*
 * Exposes the favorite category colors JSON as a Flow of strings. Every collection subscribes to
 * the Preferences source, and each snapshot produces one emission, taken from DataStore when the
 * key is set and from SharedPreferences otherwise.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation that reads the favorite category colors map JSON, falling back to SharedPreferences.
 */
class FavoriteCategoryColorsFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { value ->
            val primary = value[Keys.FAVORITE_CATEGORY_COLORS_JSON]
            if (primary != null) {
                collector.emit(primary)
            } else {
                // Both defaults are "{}", so downstream always receives JSON object text and never
                // null.
                collector.emit(repository.sharedPrefs.getString("favorite_category_colors_json", "{}") ?: "{}")
            }
        }
    }
}
