/*
 * Maps each Preferences snapshot to the contact-tags Boolean and forwards it downstream,
 * preferring the DataStore value and otherwise reading repository.sharedPrefs with a default of
 * true.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ShowContactTagsEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // The elvis fires only when the key is missing, so a stored false in DataStore still wins
        // over anything in sharedPrefs.
        val value = prefs[UserPreferencesRepository.Keys.SHOW_CONTACT_TAGS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("show_contact_tags_enabled", true)
        collector.emit(value)
    }
}
