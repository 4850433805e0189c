/*
 * Switches automatic profile backup off by storing false in user preferences.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

private suspend fun disableAutoBackupProfile(
    userPrefs: UserPreferencesRepository
) {
    userPrefs.setAutoBackupProfileEnabled(false)
}
