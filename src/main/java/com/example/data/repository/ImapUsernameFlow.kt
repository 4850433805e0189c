/*
 * Exposes the IMAP username as a String flow; each collect subscribes upstream through a new
 * ImapUsernameCollector bound to the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImapUsernameFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ImapUsernameCollector(collector, repository))
    }
}
