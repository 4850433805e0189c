/*
 * Adapts a Preferences flow into a Boolean flow. Each collect call starts its own upstream
 * collection through UserPreferencesRepositorySpecialMap69Collector, which receives the downstream
 * collector and the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositorySpecialMap69(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(UserPreferencesRepositorySpecialMap69Collector(collector, repository))
    }
}
