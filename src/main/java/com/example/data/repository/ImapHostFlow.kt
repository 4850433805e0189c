/*
 * Exposes the IMAP host as a String flow; each collect subscribes to the Preferences flow through
 * a new ImapHostCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImapHostFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ImapHostCollector(collector, repository))
    }
}
