/*
 * Wraps sourceFlow as a Set<String> flow; every collect re-collects the source and converts each
 * snapshot through StringSetPreferenceCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StringSetPreferenceFlow(
    private val sourceFlow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        sourceFlow.collect(StringSetPreferenceCollector(collector, repository))
    }
}
