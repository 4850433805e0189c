/*
 * Copies each auto-backup-contacts value into the settings state, suspending while the flow keeps
 * emitting.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectAutoBackupContacts(
    userPrefs: UserPreferencesRepository,
    state: EncryptedSettingsState
) {
    userPrefs.autoBackupContactsEnabled.collect { state.autoBackupContacts = it }
}
