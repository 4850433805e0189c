/*
 * Emits the business mode switch for every Preferences snapshot, preferring DataStore's value over
 * the legacy one.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BusinessModeEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    /**
     * When neither store holds the key, the default false applies, so business mode counts as off.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the legacy SharedPreferences value when DataStore has none
        collector.emit(
            value[UserPreferencesRepository.Keys.BUSINESS_MODE_ENABLED]
                ?: repository.sharedPrefs.getBoolean("business_mode_enabled", false),
        )
    }
}
