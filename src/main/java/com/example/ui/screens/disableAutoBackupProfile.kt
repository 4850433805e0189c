/*
 * Switches automatic profile backup off by storing false in user preferences.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun disableAutoBackupProfile(
    userPrefs: UserPreferencesRepository
) {
    userPrefs.setAutoBackupProfileEnabled(false)
}
