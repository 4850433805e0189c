/*
 * Stores the auto-loudspeaker flag in the given preferences, and a later call simply overwrites
 * it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAutoLoudspeakerEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.AUTO_LOUDSPEAKER_ENABLED] = enabled
}
