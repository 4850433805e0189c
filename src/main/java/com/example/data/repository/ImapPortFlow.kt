/*
 * Exposes the IMAP port as an Int flow; each collect subscribes upstream through a new
 * ImapPortCollector bound to the repository.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImapPortFlow(private val flow: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(ImapPortCollector(collector, repository))
    }
}
