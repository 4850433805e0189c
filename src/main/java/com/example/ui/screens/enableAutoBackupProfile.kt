/*
 * Switches automatic profile backup on by storing true in user preferences.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun enableAutoBackupProfile(
    userPrefs: UserPreferencesRepository
) {
    userPrefs.setAutoBackupProfileEnabled(true)
}
