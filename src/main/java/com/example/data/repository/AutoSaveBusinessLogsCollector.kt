/*
 * Resolves one preference snapshot to the business-log auto-save flag and forwards it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveBusinessLogsCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the snapshot lacks the key, the flag comes from sharedPrefs, and it is false when
        // that store has no entry either.
        val enabledVal = value[UserPreferencesRepository.Keys.AUTO_SAVE_BUSINESS_LOGS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("auto_save_business_logs_enabled", false)
        collector.emit(enabledVal)
    }
}
