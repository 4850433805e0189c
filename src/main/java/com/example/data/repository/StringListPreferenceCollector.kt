/*
 * Decodes the stored favorite categories order into a list for each Preferences snapshot,
 * preferring DataStore over SharedPreferences and emitting one list per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray

class StringListPreferenceCollector(
    private val collector: FlowCollector<List<String>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If both sources give null, or the string is blank, parsing is skipped and an empty list
        // is emitted.
        val jsonStr = value[UserPreferencesRepository.Keys.FAVORITE_CATEGORIES_ORDER]
            ?: repository.sharedPrefs.getString("favorite_categories_order", null)
        // Stored order is a JSON array of strings; unparsable data yields an empty list
        val list = if (!jsonStr.isNullOrBlank()) {
            try {
                val jsonArray = JSONArray(jsonStr)
                val result = mutableListOf<String>()
                for (i in 0 until jsonArray.length()) {
                    result.add(jsonArray.getString(i))
                }
                result
            } catch (e: Exception) {
                // Any failure discards the elements already read, so ["a","b"] yields [a, b], but
                // a truncated array yields nothing.
                emptyList<String>()
            }
        } else {
            emptyList<String>()
        }
        collector.emit(list)
    }
}
