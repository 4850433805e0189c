/*
 * Turns preference snapshots into a Boolean stream for the contacts auto-backup flag, one value
 * per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupContactsEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Cold: every collect call starts its own upstream collection.
        upstream.collect(AutoBackupContactsEnabledCollector(collector, repository))
    }
}
