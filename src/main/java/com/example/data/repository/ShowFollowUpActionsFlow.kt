/*
 * Turns each Preferences snapshot from upstream into one Boolean for the downstream collector,
 * using a wrapping collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowFollowUpActionsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts a new upstream collection with a fresh wrapper.
        upstream.collect(ShowFollowUpActionsFlowCollector(collector, repository))
    }
}
