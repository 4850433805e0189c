/*
 * Turns each preferences snapshot into the CRM pipeline flag, using shared preferences only when
 * the key is missing from the snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the CRM pipeline setting for each preferences snapshot. */
class BusinessCrmPipelineCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Falls back to the SharedPreferences value, default ON.
        val v = prefs[UserPreferencesRepository.Keys.BUSINESS_CRM_PIPELINE_ENABLED]
            ?: repository.sharedPrefs.getBoolean("business_crm_pipeline_enabled", true)
        // No deduplication here, so repeated snapshots emit repeated values.
        collector.emit(v)
    }
}
