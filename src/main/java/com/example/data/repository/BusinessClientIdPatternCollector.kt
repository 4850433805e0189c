/*
 * Resolves each preference snapshot to the business client ID pattern string and forwards it
 * downstream in arrival order.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BusinessClientIdPatternCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The snapshot value wins, then sharedPrefs, then "CL-YYYYMM-XXXX" when getString returns
        // null, so the emitted pattern is never null.
        val patternVal = value[UserPreferencesRepository.Keys.BUSINESS_CLIENT_ID_PATTERN]
            ?: repository.sharedPrefs.getString("business_client_id_pattern", "CL-YYYYMM-XXXX") ?: "CL-YYYYMM-XXXX"
        collector.emit(patternVal)
    }
}
