/*
 * Flow counterpart of the favorite category order collector. Each collection subscribes to the
 * Preferences source and, for each snapshot, emits the map that readFavoriteCategoryOrders builds
 * from the selected JSON. The SharedPreferences entry takes priority, so once it exists, DataStore
 * changes still cause emissions but never alter the text used.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation that reads the favorite category order map JSON from SharedPreferences, falling back to
 * the DataStore preferences, and parses it into a map.
 */
class FavoriteCategoryOrderFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Map<String, List<String>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<String>>>) {
        source.collect { preferences ->
            var json = repository.sharedPrefs.getString("favorite_category_order_json", null)
            if (json == null) {
                // DataStore is consulted only here, and "{}" is used when neither store holds the
                // key.
                json = preferences[Keys.FAVORITE_CATEGORY_ORDER_JSON] ?: "{}"
            }
            collector.emit(repository.readFavoriteCategoryOrders(json))
        }
    }
}
