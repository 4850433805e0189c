/*
 * Maps every DataStore Preferences snapshot to the default-tab-business flag and passes that
 * Boolean to the downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class DefaultTabBusinessCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives null and triggers the fallback below, while a stored true stays
        // true; with neither store set, false is emitted.
        val stored = value[UserPreferencesRepository.Keys.DEFAULT_TAB_BUSINESS_ENABLED]
        // Falls back to SharedPreferences when the DataStore has no value
        collector.emit(stored ?: repository.sharedPrefs.getBoolean("default_tab_business_enabled", false))
    }
}
