/*
 * Turns a Preferences flow into a String flow of profile gallery JSON; nothing runs until
 * something collects.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserProfileGalleryJsonFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call creates a new adapter around the downstream collector and suspends
        // until the upstream completes.
        flow.collect(UserProfileGalleryJsonCollector(collector, repository))
    }
}
