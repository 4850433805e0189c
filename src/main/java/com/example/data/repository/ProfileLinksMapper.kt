/*
 * Maps a Preferences flow to a flow of profile link lists, delegating each emission to
 * ProfileLinksMapperCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.util.ProfileLinkItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileLinksMapper(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<List<ProfileLinkItem>> {
    /**
     * Every collect call starts a fresh upstream collection, so each subscriber gets its own pass
     * over the preferences.
     */
    override suspend fun collect(collector: FlowCollector<List<ProfileLinkItem>>) {
        flow.collect(
            ProfileLinksMapperCollector(
                collector,
                repository
            )
        )
    }
}
