/*
 * Reads the copy-action flag from each Preferences snapshot and passes exactly one Boolean
 * downstream for each snapshot it receives.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCopyActionFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored false is kept, because only an absent key (null) reaches the fallback, whose
        // default is true.
        val result = value[UserPreferencesRepository.Keys.SHOW_COPY_ACTION_ENABLED]
        // Falls back to the SharedPreferences value when the DataStore key is unset
        val resolved = if (result != null) result else repository.sharedPrefs.getBoolean("show_copy_action_enabled", true)
        // It emits on every snapshot, including unchanged ones.
        collector.emit(resolved)
    }
}
