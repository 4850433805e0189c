/*
 * Maps each DataStore preferences snapshot from the upstream flow to the staff-device-mode flag,
 * one Boolean per snapshot.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class StaffDeviceModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each call collects upstream afresh.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StaffDeviceModeCollector(collector, repository))
    }
}
