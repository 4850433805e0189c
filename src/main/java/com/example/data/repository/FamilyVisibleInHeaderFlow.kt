/*
 * Wraps a Preferences flow as a Boolean flow. Every collect starts a fresh upstream collection
 * through a new FamilyVisibleInHeaderCollector, so separate collectors share no collector
 * instance.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FamilyVisibleInHeaderFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FamilyVisibleInHeaderCollector(collector, repository))
    }
}
