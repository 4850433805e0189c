/*
 * Reads the ordered notes templates from a JSON array string. The string comes from DataStore or,
 * when absent there, from shared preferences, and the parsed list is emitted downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray

public class NotesTemplatesCollector<T>(private val collector: FlowCollector<List<String>>, private val repository: UserPreferencesRepository) : FlowCollector<Any?> {
	public override suspend fun emit(value: Any?) {
		val preferences = value as Preferences

    val jsonString = preferences[UserPreferencesRepository.Keys.NOTES_TEMPLATES_ORDER] ?: repository.sharedPrefs.getString("notes_templates_order", null)
    // Missing, blank, empty or unparsable orders fall back to the default templates
    val list: List<String> = if (!jsonString.isNullOrBlank()) {
        try {
            val array = JSONArray(jsonString)
            val parsed = ArrayList<String>()
            for (i in 0 until array.length()) {
                parsed.add(array.getString(i))
            }
            // An array that parses but has no entries, such as "[]", also yields the defaults,
            // while ["a","b"] yields [a, b].
            if (parsed.isEmpty()) repository.defaultNotesTemplates else parsed
        } catch (e: Exception) {
            // Any parse or element read error drops the partial list instead of emitting it.
            repository.defaultNotesTemplates
        }
    } else {
        repository.defaultNotesTemplates
    }
				collector.emit(list)
	}
}
