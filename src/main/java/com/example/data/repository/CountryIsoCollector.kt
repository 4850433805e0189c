/*
 * Maps each Preferences snapshot to exactly one country ISO string and passes it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CountryIsoCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to SharedPreferences when the DataStore key is unset
        val iso = value[UserPreferencesRepository.Keys.USER_PROFILE_COUNTRY_ISO]
            ?: repository.sharedPrefs.getString("user_profile_country_iso", "IN")
            ?: "IN"
        // A stored empty string is emitted as is; the trailing "IN" covers a null from getString.
        collector.emit(iso)
    }
}
