/*
 * Wraps a Preferences flow as a String flow: each collect starts a fresh collection of source, fed
 * through a new SmtpStringCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpStringFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The downstream collector is wrapped per call, so concurrent collectors never share
        // collector state.
        source.collect(SmtpStringCollector(collector, repository))
    }
}
