/*
 * Exposes the profile business value as a String Flow by collecting the Preferences upstream
 * through a UserProfileBusinessCollector wrapped around the caller's collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserProfileBusinessFlow(private val upstream: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call creates a fresh collector and a separate upstream collection; no state
        // is shared between subscribers.
        upstream.collect(UserProfileBusinessCollector(collector, repository))
    }
}
