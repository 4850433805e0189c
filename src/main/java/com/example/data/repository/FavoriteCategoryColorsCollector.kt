/*
 * Turns each incoming Preferences snapshot into the favorite category colors JSON and hands it to
 * the wrapped collector. It reads DataStore first and reads SharedPreferences only when the
 * DataStore key is absent.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that reads the favorite category colors map JSON, falling back to SharedPreferences.
 */
class FavoriteCategoryColorsCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val primary = value[Keys.FAVORITE_CATEGORY_COLORS_JSON]
        if (primary != null) {
            collector.emit(primary)
        } else {
            // With nothing stored in either place, the result is "{}", an empty JSON object.
            collector.emit(repository.sharedPrefs.getString("favorite_category_colors_json", "{}") ?: "{}")
        }
    }
}
