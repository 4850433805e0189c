/*
 * Maps each Preferences snapshot to the cloud-lookup Boolean and forwards it downstream,
 * preferring the DataStore value and otherwise reading repository.sharedPrefs with a default of
 * true.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ShowCloudLookupEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // A missing key triggers the fallback, but a stored false in DataStore is returned as
        // false and never consults sharedPrefs.
        val value = prefs[UserPreferencesRepository.Keys.SHOW_CLOUD_LOOKUP_ENABLED]
            ?: repository.sharedPrefs.getBoolean("show_cloud_lookup_enabled", true)
        collector.emit(value)
    }
}
