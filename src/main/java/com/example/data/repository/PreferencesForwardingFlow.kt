/*
 * Turns a Flow of Preferences into a Flow of String by collecting the upstream through a
 * PreferencesForwardingFlowCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesForwardingFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    /**
     * Each collect call builds a new collector bound to this downstream collector and the
     * repository.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PreferencesForwardingFlowCollector(collector, repository))
    }
}
