/*
 * Exposes the world-clock-enabled setting as a Flow<Boolean>. Collecting it collects upstream once
 * and routes every snapshot through a WorldClockEnabledCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorldClockEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WorldClockEnabledCollector(collector, repository))
    }
}
