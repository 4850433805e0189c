/*
 * Exposes the show-ratings flag as a Boolean flow over DataStore Preferences, converting each
 * snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class RatingsFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Every collect call wraps the downstream collector in a new RatingsCollector.
        flow.collect(RatingsCollector(collector, repository))
    }
}
