/*
 * Emits the notes templates colors JSON string for each preferences snapshot. It prefers
 * DataStore, then shared preferences, and finally "{}", so downstream never receives null.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class NotesTemplatesColorsJsonCollector<T>(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Any?> {
	public override suspend fun emit(value: Any?) {
		val preferences = value as Preferences
				collector.emit(preferences[UserPreferencesRepository.Keys.NOTES_TEMPLATES_COLORS_JSON] ?: repository.sharedPrefs.getString("notes_templates_colors_json", "{}") ?: "{}")
	}
}
