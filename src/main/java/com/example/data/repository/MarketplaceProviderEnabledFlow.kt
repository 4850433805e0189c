/*
 * Adapts a Preferences flow into a Boolean flow: each collect runs the upstream flow through a new
 * enabled collector, so each snapshot gives one emission.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class MarketplaceProviderEnabledFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>, private val repository: UserPreferencesRepository) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(MarketplaceProviderEnabledCollector(collector, repository))
    }
}
