/*
 * Sets the flag for automatically saving business logs, and the new Boolean replaces any stored
 * value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAutoSaveBusinessLogsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.AUTO_SAVE_BUSINESS_LOGS_ENABLED] = enabled
}
