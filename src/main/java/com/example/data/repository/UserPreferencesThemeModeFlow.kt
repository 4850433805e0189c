/*
 * Wraps a Preferences flow as a Flow<String> of theme modes, collecting upstream afresh for each
 * collector through UserPreferencesThemeModeCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesThemeModeFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(UserPreferencesThemeModeCollector(collector, repository))
    }
}
