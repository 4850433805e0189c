/*
 * Streams each workModeHeaderEnabled emission into state, suspending the caller until the flow
 * finishes.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectWorkModeHeaderEnabled(userPrefs: UserPreferencesRepository, state: EncryptedSettingsState) {
    userPrefs.workModeHeaderEnabled.collect { state.workModeHeaderEnabled = it }
}
