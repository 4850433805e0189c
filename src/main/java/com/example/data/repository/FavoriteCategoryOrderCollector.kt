/*
 * Receives Preferences snapshots, selects the favorite category order JSON, and passes the map
 * built by readFavoriteCategoryOrders downstream. Unlike the color collectors, it checks
 * SharedPreferences first and falls back to DataStore only when that entry is missing.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that reads the favorite category order map JSON from SharedPreferences, falling back to
 * the DataStore preferences, and parses it into a map.
 */
class FavoriteCategoryOrderCollector(
    private val collector: FlowCollector<Map<String, List<String>>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Passing null as the default separates a missing entry from a stored one, even a stored
        // empty string.
        var json = repository.sharedPrefs.getString("favorite_category_order_json", null)
        if (json == null) {
            json = value[Keys.FAVORITE_CATEGORY_ORDER_JSON] ?: "{}"
        }
        collector.emit(repository.readFavoriteCategoryOrders(json))
    }
}
