/*
 * Maps every DataStore Preferences snapshot to the show-ratings flag and passes that Boolean to
 * the downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class RatingsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives null and triggers the fallback below, while a stored false stays
        // false; with neither store set, true is emitted.
        val stored = value[UserPreferencesRepository.Keys.SHOW_RATINGS_AND_REVIEWS_COUNT]
        // Falls back to SharedPreferences when the DataStore has no value
        collector.emit(stored ?: repository.sharedPrefs.getBoolean("show_ratings_and_reviews_count", true))
    }
}
