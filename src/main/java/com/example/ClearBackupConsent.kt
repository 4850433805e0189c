/*
 * Removes the saved contacts-backup consent by passing the call to the preferences repository.
 */
package com.example

import com.example.data.repository.UserPreferencesRepository

/** Wipes the stored contacts-backup consent. */
suspend fun clearBackupConsent(userPrefs: UserPreferencesRepository) {
    userPrefs.clearContactsBackupConsent()
}
