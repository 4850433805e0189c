/*
 * Keeps state.spideyAiEnabled equal to the latest emitted value, suspending while the flow emits.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectSpideyAiEnabled(userPrefs: UserPreferencesRepository, state: EncryptedSettingsState) {
    userPrefs.spideyAiEnabled.collect { state.spideyAiEnabled = it }
}
