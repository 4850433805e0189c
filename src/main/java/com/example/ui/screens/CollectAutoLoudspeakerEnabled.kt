/*
 * Writes each autoLoudspeakerEnabled emission into state, so the latest value wins, and suspends
 * until the flow completes.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun collectAutoLoudspeakerEnabled(userPrefs: UserPreferencesRepository, state: EncryptedSettingsState) {
    userPrefs.autoLoudspeakerEnabled.collect { state.autoLoudspeakerEnabled = it }
}
