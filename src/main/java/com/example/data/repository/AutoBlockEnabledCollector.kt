/*
 * Turns each Preferences snapshot into the auto-block flag and forwards it downstream, sending one
 * Boolean per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoBlockEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore has none
        val enabled = value[UserPreferencesRepository.Keys.AUTO_BLOCK_ENABLED] ?: repository.sharedPrefs.getBoolean("auto_block_enabled", true)
        // Repeated values are emitted again, and when neither store holds the key, true is sent.
        collector.emit(enabled)
    }
}
