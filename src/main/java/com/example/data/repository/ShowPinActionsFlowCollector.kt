/*
 * Reads the pin-actions flag from each Preferences snapshot and passes one Boolean downstream for
 * each snapshot it receives.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowPinActionsFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a null lookup (key absent) goes to the fallback, so an explicit false is kept.
        val result = value[UserPreferencesRepository.Keys.SHOW_PIN_ACTIONS_ENABLED]
        // Falls back to the SharedPreferences value when the DataStore key is unset
        val resolved = if (result != null) result else repository.sharedPrefs.getBoolean("show_pin_actions_enabled", true)
        // Repeated equal values are still emitted.
        collector.emit(resolved)
    }
}
