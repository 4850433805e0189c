/*
 * Emits the call backup sync switch for every Preferences snapshot, reading DataStore before the
 * legacy store.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CallBackupSyncEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    /**
     * When neither store holds the key, the default true applies, so sync counts as on.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the legacy SharedPreferences value when DataStore has none
        collector.emit(
            value[UserPreferencesRepository.Keys.CALL_BACKUP_SYNC_ENABLED]
                ?: repository.sharedPrefs.getBoolean("call_backup_sync_enabled", true),
        )
    }
}
