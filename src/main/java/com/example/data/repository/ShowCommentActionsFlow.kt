/*
 * Adapts a DataStore Preferences stream into a Boolean stream for the comment-actions setting,
 * handing every value to ShowCommentActionsFlowCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowCommentActionsFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each collection wraps the caller's collector afresh, so every subscriber starts its own
     * upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowCommentActionsFlowCollector(collector, repository))
    }
}
