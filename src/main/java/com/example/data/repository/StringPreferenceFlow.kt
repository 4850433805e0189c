/*
 * Exposes the favorite categories JSON as a cold String flow: each collect starts a fresh
 * collection of sourceFlow, and StringPreferenceCollector maps every snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Reads the DataStore value first and falls back to SharedPreferences when it is missing.
class StringPreferenceFlow(
    private val sourceFlow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        sourceFlow.collect(StringPreferenceCollector(collector, repository))
    }
}
