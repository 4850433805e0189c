/*
 * Maps each DataStore Preferences snapshot to a Boolean for the wrapped collector, falling back to
 * the repository's SharedPreferences when the DataStore key is absent.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class MarketplaceProviderEnabledCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>, private val repository: UserPreferencesRepository) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val datastoreEnabled = value[UserPreferencesRepository.Keys.MARKETPLACE_PROVIDER_ENABLED]
        // When neither store holds the key, the result is false.
        val effectiveEnabled = datastoreEnabled ?: repository.sharedPrefs.getBoolean("marketplace_provider_enabled", false)
        collector.emit(effectiveEnabled)
    }
}
