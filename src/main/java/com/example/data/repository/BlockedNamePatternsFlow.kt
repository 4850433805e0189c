/*
 * Exposes a stream of Preferences snapshots as a stream of blocked name pattern sets, one set per
 * snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockedNamePatternsFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call subscribes upstream anew and wraps the downstream collector.
        flow.collect(BlockedNamePatternsCollector(collector, repository))
    }
}
