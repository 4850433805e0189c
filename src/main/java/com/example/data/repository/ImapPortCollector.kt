/*
 * Emits one port number for each Preferences snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImapPortCollector(private val collector: FlowCollector<Int>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val primary = value[UserPreferencesRepository.Keys.IMAP_PORT]
        // The DataStore value wins; otherwise the imap_port shared preference is used, with 993
        // when that is also absent.
        collector.emit(primary ?: repository.sharedPrefs.getInt("imap_port", 993))
    }
}
