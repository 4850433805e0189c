/*
 * Exposes the pinned-contacts setting as a Flow<Boolean>, creating a fresh
 * PinnedContactsEnabledCollector for each collect call so collectors share no state.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinnedContactsEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(PinnedContactsEnabledCollector(collector, repository))
    }
}
