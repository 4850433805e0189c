/*
 * Records consent as granted and stores the chosen scope by its enum name.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class ContactsBackupConsentEdit(
    private val effectiveScope: ContactsBackupConsentScope
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The granted flag is always set to true here, whatever scope is passed.
        preferences[UserPreferencesRepository.Keys.CONTACTS_BACKUP_CONSENT_GRANTED] = true
        // Because the enum name is stored, renaming a constant changes the saved string.
        preferences[UserPreferencesRepository.Keys.CONTACTS_BACKUP_CONSENT_SCOPE] =
            effectiveScope.name
    }
}
