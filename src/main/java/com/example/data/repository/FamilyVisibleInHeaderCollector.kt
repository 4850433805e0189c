/*
 * Turns each DataStore Preferences snapshot into the family-visible-in-header Boolean and emits it
 * to the wrapped collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FamilyVisibleInHeaderCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val dsValue = value[UserPreferencesRepository.Keys.FAMILY_VISIBLE_IN_HEADER]
        // A missing DataStore entry falls back to sharedPrefs, and to false if neither store has
        // the key.
        val finalValue =
            dsValue
                ?: repository.sharedPrefs.getBoolean(
                    "family_visible_in_header",
                    false,
                )
        collector.emit(finalValue)
    }
}
