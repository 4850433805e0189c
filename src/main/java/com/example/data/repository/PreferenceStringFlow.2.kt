/*
 * Turns a stream of DataStore Preferences into a stream of nullable strings by routing each
 * snapshot through a PreferenceStringCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class PreferenceStringFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        // Each collect call builds its own collector bound to this repository.
        flow.collect(PreferenceStringCollector(collector, repository))
    }
}
