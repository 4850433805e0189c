/*
 * Turns Preferences snapshots into country-code strings by wrapping each downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CountryCodeFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Upstream waits on each emit, so values arrive in order.
        flow.collect(CountryCodeCollector(collector, repository))
    }
}
