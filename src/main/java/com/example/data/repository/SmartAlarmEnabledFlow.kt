/*
 * Exposes the SMART_ALARM_ENABLED setting as a cold Boolean flow that emits one value for each
 * upstream Preferences snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartAlarmEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each call subscribes upstream again with its own new collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            SmartAlarmEnabledCollector(
                collector,
                repository
            )
        )
    }
}
