/*
 * Turns a stream of Preferences snapshots into an Int stream by handing each snapshot to a
 * LogVerificationWindowSecondsCollector bound to the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LogVerificationWindowSecondsFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call starts a fresh upstream collection with its own wrapper.
        flow.collect(LogVerificationWindowSecondsCollector(collector, repository))
    }
}
