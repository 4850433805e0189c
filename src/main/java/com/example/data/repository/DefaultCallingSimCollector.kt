/*
 * Resolves one preference snapshot to a SIM string and passes it straight downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultCallingSimCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The snapshot key wins, then the "default_calling_sim" entry in sharedPrefs, then
        // "SIM_1", which also covers a null getString result.
        val defaultSimVal = value[UserPreferencesRepository.Keys.DEFAULT_CALLING_SIM]
            ?: repository.sharedPrefs.getString("default_calling_sim", "SIM_1") ?: "SIM_1"
        collector.emit(defaultSimVal)
    }
}
