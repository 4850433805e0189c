/*
 * Maps each preference snapshot from the wrapped flow to the business-log auto-save flag, building
 * a new AutoSaveBusinessLogsCollector per collect call.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveBusinessLogsFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoSaveBusinessLogsCollector(collector, repository))
    }
}
