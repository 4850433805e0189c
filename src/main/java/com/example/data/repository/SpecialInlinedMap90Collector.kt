/*
 * Works out the business org role for each Preferences snapshot and emits it narrowed to "STAFF"
 * or "OWNER".
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialInlinedMap90Collector(
  private val collector: FlowCollector<String>,
  private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // A missing DataStore value falls back to shared prefs, then "OWNER"; "staff" or "Employee" in
    // any case become "STAFF", anything else, such as "manager", becomes "OWNER".
    return collector.emit(value[UserPreferencesRepository.Keys.BUSINESS_ORG_ROLE].let { raw ->
            raw ?: repository.getSharedPrefs().getString("business_org_role", "OWNER") ?: "OWNER"
        }.let { normalized ->
            if (normalized.equals("STAFF", ignoreCase = true) || normalized.equals("EMPLOYEE", ignoreCase = true)) {
                "STAFF"
            } else {
                "OWNER"
            }
        })
  }
}
