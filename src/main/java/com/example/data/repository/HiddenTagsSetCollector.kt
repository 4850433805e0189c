/*
 * Turns each upstream preferences snapshot into the hidden tags set. It reads the DataStore key
 * first, then the shared preferences entry, and emits an empty set when neither holds a value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class HiddenTagsSetCollector<T>(private val collector: FlowCollector<Set<String>>, private val repository: UserPreferencesRepository) : FlowCollector<Any?> {
	public override suspend fun emit(value: Any?) {
		val preferences = value as Preferences
				collector.emit(preferences[UserPreferencesRepository.Keys.HIDDEN_TAGS_SET] ?: repository.sharedPrefs.getStringSet("hidden_tags_set", emptySet()) ?: emptySet())
	}
}
