/*
 * Turns one Preferences snapshot into a consent scope, preferring the DataStore name over the
 * legacy one, and passes it on.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContactsBackupConsentScopeCollector(
    private val collector: FlowCollector<ContactsBackupConsentScope?>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the legacy SharedPreferences value when DataStore has none
        val stored =
            value[UserPreferencesRepository.Keys.CONTACTS_BACKUP_CONSENT_SCOPE]
                ?: repository.sharedPrefs.getString("contacts_backup_consent_scope", null)
        // A name missing from both stores arrives here as null, and fromStoredName passes it on as
        // null, no scope chosen.
        collector.emit(ContactsBackupConsentScope.fromStoredName(stored))
    }
}
