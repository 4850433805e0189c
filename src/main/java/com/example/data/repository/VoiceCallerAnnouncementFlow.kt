/*
 * Maps each DataStore preferences snapshot from the upstream flow to the voice caller announcement
 * flag, emitting one Boolean per snapshot.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class VoiceCallerAnnouncementFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each call collects upstream afresh, with a new collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VoiceCallerAnnouncementCollector(collector, repository))
    }
}
