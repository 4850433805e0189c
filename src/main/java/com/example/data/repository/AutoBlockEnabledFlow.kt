/*
 * Exposes the auto-block flag as a Boolean flow. Each collect starts its own upstream Preferences
 * collection through AutoBlockEnabledCollector, which resolves every snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoBlockEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoBlockEnabledCollector(collector, repository))
    }
}
