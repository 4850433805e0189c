/*
 * Exposes the expanded-pins consent flag as a Flow<Boolean>, creating a fresh
 * ExpandedPinsConsentCollector for each collect call so collectors share no state.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExpandedPinsConsentFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ExpandedPinsConsentCollector(collector, repository))
    }
}
