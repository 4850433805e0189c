/*
 * Presents the favorite categories order as a List<String> flow; each collect subscribes to
 * sourceFlow again and decodes snapshots through StringListPreferenceCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StringListPreferenceFlow(
    private val sourceFlow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        sourceFlow.collect(StringListPreferenceCollector(collector, repository))
    }
}
