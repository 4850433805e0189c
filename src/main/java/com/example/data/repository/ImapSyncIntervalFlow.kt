/*
 * Turns a preferences flow into an Int flow of sync minutes, delegating the per-snapshot mapping
 * to ImapSyncIntervalCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps preferences to the IMAP sync interval in minutes.
 */
class ImapSyncIntervalFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Cold: every collect re-collects upstream.
        flow.collect(ImapSyncIntervalCollector(collector, repository))
    }
}
