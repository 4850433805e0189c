/*
 * Turns a stream of Preferences snapshots into a String stream by handing each snapshot to a
 * CallerRingtoneUriCollector bound to the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallerRingtoneUriFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a fresh upstream collection with its own wrapper.
        flow.collect(CallerRingtoneUriCollector(collector, repository))
    }
}
