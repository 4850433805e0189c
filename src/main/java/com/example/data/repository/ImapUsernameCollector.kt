/*
 * Emits one username for each Preferences snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImapUsernameCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val primary = value[UserPreferencesRepository.Keys.IMAP_USERNAME]
        // Falls back to the imap_username shared preference, then to an empty string, so
        // downstream never receives null.
        collector.emit(primary ?: repository.sharedPrefs.getString("imap_username", "") ?: "")
    }
}
