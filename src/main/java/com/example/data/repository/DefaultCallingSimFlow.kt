/*
 * Maps each preference snapshot from the wrapped flow to a default calling SIM string, building a
 * new DefaultCallingSimCollector for every collect call.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultCallingSimFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(DefaultCallingSimCollector(collector, repository))
    }
}
