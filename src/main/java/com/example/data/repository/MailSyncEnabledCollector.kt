/*
 * Maps each DataStore Preferences snapshot to the mail-sync flag and passes it to the wrapped
 * collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MailSyncEnabledCollector(private val collector: FlowCollector<Boolean>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the DataStore key is absent, the SharedPreferences flag is read with false as its
        // default; getBoolean returns a non-null value, so no second fallback is needed.
        val safeValue = value[UserPreferencesRepository.Keys.MAIL_SYNC_ENABLED] 
            ?: repository.sharedPrefs.getBoolean("mail_sync_enabled", false)
        collector.emit(safeValue)
    }
}
