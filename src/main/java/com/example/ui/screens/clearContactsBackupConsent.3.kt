/*
 * Removes any stored contacts-backup consent from user preferences.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun clearContactsBackupConsent(userPrefs: UserPreferencesRepository) {
    userPrefs.clearContactsBackupConsent()
}
