/*
 * Exposes a Preferences stream as a stream of header-action-icons-collapsed flags by wrapping each
 * downstream collector in a resolving collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HeaderActionIconsCollapsedFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HeaderActionIconsCollapsedCollector(collector, repository))
    }
}
