/*
 * Reads the follow-up-actions flag from each Preferences snapshot and passes exactly one Boolean
 * downstream for each snapshot it receives.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowFollowUpActionsFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored false stays false, because only a missing key reaches the fallback, whose own
        // default is true.
        val result = value[UserPreferencesRepository.Keys.SHOW_FOLLOW_UP_ACTIONS_ENABLED]
        // Falls back to the SharedPreferences value when the DataStore key is unset
        val resolved = if (result != null) result else repository.sharedPrefs.getBoolean("show_follow_up_actions_enabled", true)
        // This emits on every snapshot, even an unchanged one.
        collector.emit(resolved)
    }
}
