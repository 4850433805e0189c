/*
 * Maps each upstream Preferences snapshot to one Boolean for the pin-actions setting by wrapping
 * the downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowPinActionsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call gets its own wrapper, so separate collectors share no state.
        upstream.collect(ShowPinActionsFlowCollector(collector, repository))
    }
}
