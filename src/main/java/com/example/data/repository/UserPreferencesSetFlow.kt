/*
 * Turns a stream of Preferences snapshots into a Flow<Set<String>> by wrapping each downstream
 * collector in a new UserPreferencesSetCollector that also holds the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesSetFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(UserPreferencesSetCollector(collector, repository))
    }
}
