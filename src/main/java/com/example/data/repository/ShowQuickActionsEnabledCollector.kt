/*
 * Maps each Preferences snapshot to the quick-actions Boolean and forwards it downstream,
 * preferring the DataStore value and otherwise reading repository.sharedPrefs with a default of
 * true.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ShowQuickActionsEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Only a missing key reaches sharedPrefs, so a false already stored in DataStore is
        // returned as false.
        val value = prefs[UserPreferencesRepository.Keys.SHOW_QUICK_ACTIONS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("show_quick_actions_enabled", true)
        collector.emit(value)
    }
}
