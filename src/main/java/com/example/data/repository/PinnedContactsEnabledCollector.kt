/*
 * Maps every Preferences snapshot to exactly one Boolean for the pinned-contacts setting and emits
 * it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PinnedContactsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = value[UserPreferencesRepository.Keys.PINNED_CONTACTS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("pinned_contacts_enabled", true)
        collector.emit(v)
    }
}
