/*
 * Maps each DataStore Preferences snapshot to the work-mode-header Boolean and forwards it
 * downstream, once per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkModeHeaderCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val dsValue = value[UserPreferencesRepository.Keys.WORK_MODE_HEADER_ENABLED]
        // When the DataStore key is absent, the value comes from sharedPrefs under the same-named
        // key, and defaults to false.
        val finalValue =
            dsValue
                ?: repository.sharedPrefs.getBoolean(
                    "work_mode_header_enabled",
                    false,
                )
        collector.emit(finalValue)
    }
}
