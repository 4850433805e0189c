/*
 * Turns a preferences flow into a flow of string sets, with BlockedPrefixesCollector mapping each
 * snapshot before it reaches the caller's collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps preferences to the set of blocked prefixes.
 */
class BlockedPrefixesFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect re-subscribes upstream.
        flow.collect(BlockedPrefixesCollector(collector, repository))
    }
}
