/*
 * Copies every venomAiMasterEnabled value the repository emits into state, and suspends until
 * collection ends.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectVenomAiMasterEnabled(userPrefs: UserPreferencesRepository, state: EncryptedSettingsState) {
    userPrefs.venomAiMasterEnabled.collect { state.venomAiMasterEnabled = it }
}
