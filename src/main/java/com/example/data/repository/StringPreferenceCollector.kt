/*
 * Turns each Preferences snapshot into one String for the downstream collector, reading the
 * favorite categories JSON from DataStore or else SharedPreferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StringPreferenceCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When neither source holds the key, the emitted value is "{}".
        val str = value[UserPreferencesRepository.Keys.FAVORITE_CATEGORIES_JSON]
            ?: repository.sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
        collector.emit(str)
    }
}
