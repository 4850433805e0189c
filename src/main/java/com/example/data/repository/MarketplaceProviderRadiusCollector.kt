/*
 * Emits the stored radius for each Preferences snapshot, defaulting to 5.0 when unset;
 * SharedPreferences is never read here.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class MarketplaceProviderRadiusCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Double>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesRepository.Keys.MARKETPLACE_PROVIDER_RADIUS_KM] ?: 5.0)
    }
}
