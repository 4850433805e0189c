/*
 * Maps a Preferences flow to a flow of profile handle strings; each collect runs the upstream flow
 * through a new ProfileHandleMapperCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileHandleMapper(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(
            ProfileHandleMapperCollector(
                collector,
                repository
            )
        )
    }
}
