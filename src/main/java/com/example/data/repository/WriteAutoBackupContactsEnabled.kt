/*
 * Sets the contacts auto-backup flag in the given preferences, overwriting whatever value was
 * stored before.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAutoBackupContactsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.AUTO_BACKUP_CONTACTS_ENABLED] = enabled
}
