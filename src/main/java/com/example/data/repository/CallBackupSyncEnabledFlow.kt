/*
 * Acts as a cold flow of the call backup sync switch: each collection subscribes upstream and
 * routes every Preferences snapshot through CallBackupSyncEnabledCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallBackupSyncEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CallBackupSyncEnabledCollector(collector, repository))
    }
}
