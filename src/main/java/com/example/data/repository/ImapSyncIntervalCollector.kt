/*
 * Maps each preferences snapshot to the sync interval in minutes and emits it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImapSyncIntervalCollector<T>(
    private val downstream: FlowCollector<Int>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // If the key is absent, the shared value is used, or 15 if that is missing too; a stored 0
        // is emitted without any fallback.
        val valInfo = prefs[UserPreferencesRepository.Keys.IMAP_SYNC_INTERVAL_MINUTES] ?: repository.sharedPrefs.getInt("imap_sync_interval_minutes", 15)
        downstream.emit(valInfo)
    }
}
