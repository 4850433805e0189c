/*
 * Stores the auto-block on/off flag, replacing any previous value held under that key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAutoBlockEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.AUTO_BLOCK_ENABLED] = enabled
}
