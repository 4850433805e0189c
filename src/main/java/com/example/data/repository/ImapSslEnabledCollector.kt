/*
 * Reads the IMAP SSL flag from each preferences snapshot, falling back to repository.sharedPrefs,
 * and forwards it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImapSslEnabledCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // If the key is absent, the shared value is used, or true if that is missing too; a stored
        // false is emitted as false.
        val valInfo = prefs[UserPreferencesRepository.Keys.IMAP_SSL_ENABLED] ?: repository.sharedPrefs.getBoolean("imap_ssl_enabled", true)
        downstream.emit(valInfo)
    }
}
