/*
 * Turns a Flow of Preferences snapshots into a Flow of carrier strings, starting a fresh upstream
 * collection for each collector and routing every snapshot through
 * UserPreferencesCarrierCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesCarrierFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(UserPreferencesCarrierCollector(collector, repository))
    }
}
