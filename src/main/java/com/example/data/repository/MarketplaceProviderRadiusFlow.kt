/*
 * Adapts a Preferences flow into a Double radius flow; it needs no repository because its
 * collector reads only DataStore.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class MarketplaceProviderRadiusFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        flow.collect(MarketplaceProviderRadiusCollector(collector))
    }
}
