/*
 * Converts each Preferences snapshot into the custom tag order as a list of strings and emits it
 * to the wrapped collector. The JSON array text comes from DataStore, or from SharedPreferences
 * when DataStore lacks it. Missing, blank or malformed text becomes an empty list.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray

/**
 * Collector that reads the custom tags JSON array order, falling back to SharedPreferences if needed.
 */
class CustomTagsOrderCollector(
    private val collector: FlowCollector<List<String>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        var jsonStr = value[Keys.CUSTOM_TAGS_ORDER]
        if (jsonStr == null) {
            jsonStr = repository.sharedPrefs.getString("custom_tags_order", null)
        }
        // isNullOrBlank covers both a key that is absent everywhere and a whitespace-only value,
        // so neither reaches JSONArray.
        val tags = if (!jsonStr.isNullOrBlank()) {
            try {
                val jsonArray = JSONArray(jsonStr)
                val list = mutableListOf<String>()
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.getString(i))
                }
                list
            } catch (e: Exception) {
                emptyList<String>()
            }
        } else {
            emptyList<String>()
        }
        collector.emit(tags)
    }
}
