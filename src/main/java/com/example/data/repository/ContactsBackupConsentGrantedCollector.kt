/*
 * Converts each preference snapshot into the contacts backup consent flag and forwards it
 * downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContactsBackupConsentGrantedCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored false is emitted as false; only a missing key reads sharedPrefs, so consent is
        // never assumed and defaults to false.
        collector.emit(
            value[UserPreferencesRepository.Keys.CONTACTS_BACKUP_CONSENT_GRANTED]
                ?: repository.sharedPrefs.getBoolean("contacts_backup_consent_granted", false)
        )
    }
}
