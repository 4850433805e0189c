/*
 * Exposes a Boolean Flow built on a Preferences Flow, collecting the upstream through a
 * UserPreferencesRepositoryMap24Collector that wraps the caller's collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap24(private val upstream: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A new collector is built on every collect call, so each subscriber runs its own upstream
        // collection.
        upstream.collect(UserPreferencesRepositoryMap24Collector(collector, repository))
    }
}
