package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

/**
 * Removes any stored contacts backup consent through the preferences repository.
 */
suspend fun clearContactsBackupConsent(prefs: UserPreferencesRepository) {
    prefs.clearContactsBackupConsent()
}
