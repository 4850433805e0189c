/*
 * Converts each preference snapshot into the contacts auto-backup flag and forwards it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupContactsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored DataStore value, even false, wins; only a missing key falls back to
        // sharedPrefs, which defaults to false.
        collector.emit(
            value[UserPreferencesRepository.Keys.AUTO_BACKUP_CONTACTS_ENABLED]
                ?: repository.sharedPrefs.getBoolean("auto_backup_contacts_enabled", false)
        )
    }
}
