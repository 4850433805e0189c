/*
 * Converts each preferences snapshot into the blocked prefixes set, preferring a non-empty stored
 * set over the shared preferences copy.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BlockedPrefixesCollector<T>(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // An empty stored set also falls back to the shared preferences value
        val valInfo = prefs[UserPreferencesRepository.Keys.BLOCKED_PREFIXES_SET]?.takeIf { it.isNotEmpty() } ?: repository.sharedPrefs.getStringSet("blocked_prefixes_set", null) ?: emptySet()
        // Never null: when neither source holds a set, emptySet() is emitted.
        downstream.emit(valInfo)
    }
}
