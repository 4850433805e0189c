/*
 * Turns each Preferences snapshot into the contact files vault flag and passes it downstream, one
 * emission for each upstream value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContactFilesVaultEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored DataStore value wins even when it is false. Only a missing key falls back to
        // sharedPrefs, and the result is true when neither store holds it.
        collector.emit(value[UserPreferencesRepository.Keys.CONTACT_FILES_VAULT_ENABLED] ?: repository.sharedPrefs.getBoolean("contact_files_vault_enabled",
            true
        ))
    }
}
