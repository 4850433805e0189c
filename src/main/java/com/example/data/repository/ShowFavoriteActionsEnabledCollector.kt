/*
 * Maps each Preferences snapshot to the favorite-actions Boolean and forwards it to the wrapped
 * collector, preferring the DataStore value and otherwise reading repository.sharedPrefs with a
 * default of true.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ShowFavoriteActionsEnabledCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // The fallback string key must match the name used when the setting was written to
        // sharedPrefs, and a stored false in DataStore still beats it.
        val value = prefs[UserPreferencesRepository.Keys.SHOW_FAVORITE_ACTIONS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("show_favorite_actions_enabled", true)
        collector.emit(value)
    }
}
