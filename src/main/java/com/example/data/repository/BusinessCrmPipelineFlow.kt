/*
 * Wraps each downstream collector so that every preferences snapshot from source is turned into
 * the CRM pipeline flag.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Observes the CRM pipeline preference as a [Flow]<[Boolean]>, defaulting to ON.
 */
class BusinessCrmPipelineFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing is read until collection starts; each collector gets its own wrapper.
        source.collect(BusinessCrmPipelineCollector(collector, repository))
    }
}
