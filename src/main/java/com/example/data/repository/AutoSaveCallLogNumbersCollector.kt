/*
 * Resolves one preference snapshot to the call-log-number auto-save flag and forwards it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveCallLogNumbersCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The sharedPrefs fallback reads "auto_save_call_log_numbers", with no "_enabled" suffix,
        // and yields false when that entry is absent.
        val enabledVal = value[UserPreferencesRepository.Keys.AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("auto_save_call_log_numbers", false)
        collector.emit(enabledVal)
    }
}
