/*
 * Exposes the SMTP username as a Flow of String, collecting source through a SmtpUsernameCollector
 * for each collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpUsernameFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // No buffering here, so emission pacing follows source directly.
        source.collect(SmtpUsernameCollector(collector, repository))
    }
}
