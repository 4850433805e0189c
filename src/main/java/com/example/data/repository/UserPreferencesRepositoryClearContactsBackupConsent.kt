/*
 * Revokes contacts-backup consent and deletes its scope, leaving no scope behind.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Clears contacts-backup upload consent: the granted flag is set to false
 *  and the stored scope is removed. */
internal fun clearContactsBackupConsent(preferences: MutablePreferences) {
    // The flag is written as false rather than removed, so readers see an explicit false.
    preferences[UserPreferencesRepository.Keys.CONTACTS_BACKUP_CONSENT_GRANTED] = false
    preferences.remove(UserPreferencesRepository.Keys.CONTACTS_BACKUP_CONSENT_SCOPE)
}
