/*
 * Maps a Preferences flow to a flow of theme mode strings, collecting upstream through a new
 * ThemeModeMapperCollector each time it is collected.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeMapper(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(
            ThemeModeMapperCollector(
                collector,
                repository
            )
        )
    }
}
