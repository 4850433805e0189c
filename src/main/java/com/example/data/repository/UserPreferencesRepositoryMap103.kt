/*
 * Adapts a Preferences flow into a cold Boolean flow, so nothing is read upstream until collect
 * runs.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap103(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each call wraps the downstream collector in a new UserPreferencesRepositoryMap103Collector,
     * so every collection subscribes upstream separately.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            UserPreferencesRepositoryMap103Collector(
                collector,
                repository
            )
        )
    }
}
