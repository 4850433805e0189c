/*
 * Turns each Preferences snapshot into exactly one emitted host string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImapHostCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A null here falls back to the imap_host shared preference, then to imap.gmail.com if
        // getString itself returns null.
        val primary = value[UserPreferencesRepository.Keys.IMAP_HOST]
        // Shared preferences are only consulted when the DataStore has no value
        collector.emit(primary ?: repository.sharedPrefs.getString("imap_host", "imap.gmail.com") ?: "imap.gmail.com")
    }
}
