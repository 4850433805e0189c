/*
 * Turns a Preferences flow into a Boolean flow of the profile published flag; nothing runs until
 * something collects.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserProfileIsPublishedFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call creates a new adapter around the downstream collector and suspends
        // until the upstream completes.
        flow.collect(UserProfileIsPublishedCollector(collector, repository))
    }
}
