/*
 * Adapts a Preferences flow into a Boolean flow; each collect subscribes to sourceFlow again and
 * routes every snapshot through a new BooleanPreferenceCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanPreferenceFlow(
    private val sourceFlow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        sourceFlow.collect(BooleanPreferenceCollector(collector, repository))
    }
}
