/*
 * Revokes the stored contacts-backup consent and switches off both automatic contacts and profile
 * backups.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun clearBackupConsent(userPrefs: UserPreferencesRepository) {
    userPrefs.clearContactsBackupConsent()
    userPrefs.setAutoBackupContactsEnabled(false)
    userPrefs.setAutoBackupProfileEnabled(false)
}
