/*
 * Turns a Preferences flow into a String flow: each collect call wraps the downstream collector in
 * a new ImapStringCollector with the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImapStringFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ImapStringCollector(collector, repository))
    }
}
