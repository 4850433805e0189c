/*
 * Adapts a Preferences flow into a String flow by routing every snapshot through a new skills
 * collector, one emission per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class MarketplaceProviderSkillsFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>, private val repository: UserPreferencesRepository) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(MarketplaceProviderSkillsCollector(collector, repository))
    }
}
