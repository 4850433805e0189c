/*
 * Maps each preference snapshot from the wrapped flow to the call-log-number auto-save flag,
 * building a new AutoSaveCallLogNumbersCollector for each collect call.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoSaveCallLogNumbersFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoSaveCallLogNumbersCollector(collector, repository))
    }
}
