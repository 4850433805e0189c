/*
 * Adapts a Preferences flow into a Boolean flow. Each collect subscribes to upstream once and
 * wraps the caller's collector in a WorkModeHeaderCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkModeHeaderFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WorkModeHeaderCollector(collector, repository))
    }
}
