/*
 * Clears the stored contacts-backup consent through the user preferences repository, suspending
 * until the repository call returns.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun clearContactsBackupConsent(userPrefs: UserPreferencesRepository) {
    userPrefs.clearContactsBackupConsent()
}
