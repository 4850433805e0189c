/*
 * Turns each Preferences snapshot into the rate-and-review actions flag and forwards it
 * downstream, sending one Boolean per snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowRateReviewActionsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when the DataStore has none
        val enabled = value[UserPreferencesRepository.Keys.SHOW_RATE_REVIEW_ACTIONS_ENABLED] ?: repository.sharedPrefs.getBoolean("show_rate_review_actions_enabled", true)
        // A false stored in DataStore wins over SharedPreferences. Only a missing key reaches the
        // fallback, and the fallback defaults to true.
        collector.emit(enabled)
    }
}
