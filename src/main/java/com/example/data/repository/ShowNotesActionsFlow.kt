/*
 * Adapts a DataStore Preferences stream into a Boolean stream for the notes-actions setting,
 * handing every value to ShowNotesActionsFlowCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowNotesActionsFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each collection wraps the caller's collector afresh, so every subscriber starts its own
     * upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowNotesActionsFlowCollector(collector, repository))
    }
}
