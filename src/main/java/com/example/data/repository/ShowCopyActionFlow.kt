/*
 * Maps each upstream Preferences snapshot to one Boolean for the copy-action setting by wrapping
 * the downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowCopyActionFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection creates a new wrapper bound to that collector.
        upstream.collect(ShowCopyActionFlowCollector(collector, repository))
    }
}
