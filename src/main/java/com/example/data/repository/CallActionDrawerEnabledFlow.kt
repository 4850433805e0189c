/*
 * Exposes the call action drawer flag as a Boolean flow. Each collect starts its own upstream
 * Preferences collection through CallActionDrawerEnabledCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallActionDrawerEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CallActionDrawerEnabledCollector(collector, repository))
    }
}
