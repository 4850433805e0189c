/*
 * Exposes the SMTP port as a Flow of Int by routing each source snapshot through a
 * SmtpPortCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpPortFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect re-collects source, so each collector receives all snapshots from the
        // start.
        source.collect(SmtpPortCollector(collector, repository))
    }
}
