/*
 * Sets the profile auto-backup flag in the passed preferences; a later call simply overwrites the
 * stored value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAutoBackupProfileEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.AUTO_BACKUP_PROFILE_ENABLED] = enabled
}
