/*
 * Acts as a cold flow of the business mode switch: each collection subscribes upstream and routes
 * every Preferences snapshot through BusinessModeEnabledCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BusinessModeEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BusinessModeEnabledCollector(collector, repository))
    }
}
