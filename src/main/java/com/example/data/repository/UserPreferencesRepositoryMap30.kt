/*
 * Turns a Preferences flow into a String flow by handing each upstream value to a wrapping
 * collector; nothing runs until something collects.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryMap30(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps the downstream collector in a new adapter and suspends until the
        // upstream completes.
        flow.collect(UserPreferencesRepositoryMap30Collector(collector, repository))
    }
}
