/*
 * Exposes the staff phone as a Flow of String, where each upstream Preferences emission becomes
 * one string via StaffPhoneFlowCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffPhoneFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    /**
     * Every collect call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(StaffPhoneFlowCollector(collector, repository))
    }
}
