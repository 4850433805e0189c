/*
 * Exposes the profile bio as a String Flow by collecting the Preferences upstream through a
 * UserProfileBioCollector wrapped around the caller's collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserProfileBioFlow(private val upstream: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call creates a fresh collector and a separate upstream collection; no state
        // is shared between subscribers.
        upstream.collect(UserProfileBioCollector(collector, repository))
    }
}
