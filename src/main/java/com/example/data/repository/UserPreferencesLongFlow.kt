/*
 * Adapts a Flow of Preferences snapshots into a Flow<Long>: every collect call collects the
 * upstream flow anew and passes each snapshot to UserPreferencesLongCollector with the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesLongFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(UserPreferencesLongCollector(collector, repository))
    }
}
