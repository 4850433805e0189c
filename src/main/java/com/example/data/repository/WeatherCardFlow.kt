/*
 * Exposes the weather card setting as a Boolean flow derived from the preferences flow.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the preferences flow to the weather card setting. */
class WeatherCardFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts a new subscription to source with a fresh wrapper.
        source.collect(WeatherCardCollector(collector, repository))
    }
}
