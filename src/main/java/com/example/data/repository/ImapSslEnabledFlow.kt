/*
 * Turns a preferences flow into a Boolean flow by routing each snapshot through
 * ImapSslEnabledCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps preferences to the IMAP SSL enabled flag.
 */
class ImapSslEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Cold: each collect call starts a fresh upstream collection with a new wrapper.
        flow.collect(ImapSslEnabledCollector(collector, repository))
    }
}
