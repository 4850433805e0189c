/*
 * Reads the collapsible-action-icons flag from each Preferences snapshot and passes one Boolean
 * downstream for each snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CollapsibleActionIconsFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored value of either kind is used directly, and only a null lookup goes to the
        // fallback.
        val result = value[UserPreferencesRepository.Keys.COLLAPSIBLE_ACTION_ICONS_ENABLED]
        // Falls back to the SharedPreferences value when the DataStore key is unset
        val resolved = if (result != null) result else repository.sharedPrefs.getBoolean("collapsible_action_icons_enabled", false)
        collector.emit(resolved)
    }
}
