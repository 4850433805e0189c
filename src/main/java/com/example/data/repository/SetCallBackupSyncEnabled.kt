/*
 * Saves the call backup sync flag into the given preferences under its own boolean key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCallBackupSyncEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.CALL_BACKUP_SYNC_ENABLED] = enabled
}
