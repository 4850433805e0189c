/*
 * Sets the flag for automatically saving call log numbers, replacing any value already under that
 * key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAutoSaveCallLogNumbersEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED] = enabled
}
