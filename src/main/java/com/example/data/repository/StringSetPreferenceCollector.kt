/*
 * Maps each Preferences snapshot to the custom favorite categories set, taken from DataStore when
 * the key exists, otherwise from SharedPreferences, otherwise empty.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StringSetPreferenceCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A DataStore set that is present but empty still wins over SharedPreferences.
        val set = value[UserPreferencesRepository.Keys.CUSTOM_FAVORITE_CATEGORIES]
            ?: repository.sharedPrefs.getStringSet("custom_favorite_categories", emptySet()) ?: emptySet()
        collector.emit(set)
    }
}
