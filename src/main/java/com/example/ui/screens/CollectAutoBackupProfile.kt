/*
 * Copies each auto-backup-profile value into the settings state, suspending while the flow keeps
 * emitting.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectAutoBackupProfile(
    userPrefs: UserPreferencesRepository,
    state: EncryptedSettingsState
) {
    userPrefs.autoBackupProfileEnabled.collect { state.autoBackupProfile = it }
}
