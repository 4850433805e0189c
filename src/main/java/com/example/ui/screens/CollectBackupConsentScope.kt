/*
 * Pushes each contacts backup consent scope emitted by the preferences into the settings state,
 * suspending until the flow ends or is cancelled.
 */
package com.example.ui.screens

import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectBackupConsentScope(
    userPrefs: UserPreferencesRepository,
    state: EncryptedSettingsState
) {
    userPrefs.contactsBackupConsentScope.collect { scope: ContactsBackupConsentScope? ->
        state.backupConsentScope = scope
    }
}
