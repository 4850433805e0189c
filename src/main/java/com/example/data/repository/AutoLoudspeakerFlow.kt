/*
 * Maps each DataStore preferences snapshot from the upstream flow to the auto-loudspeaker flag,
 * one Boolean per snapshot.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AutoLoudspeakerFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each call collects upstream afresh.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoLoudspeakerCollector(collector, repository))
    }
}
