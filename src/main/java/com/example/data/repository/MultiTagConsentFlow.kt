/*
 * Exposes the multi-tag consent flag as a Flow<Boolean>, creating a fresh MultiTagConsentCollector
 * for each collect call so collectors share no state.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MultiTagConsentFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MultiTagConsentCollector(collector, repository))
    }
}
