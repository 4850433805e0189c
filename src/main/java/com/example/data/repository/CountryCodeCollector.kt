/*
 * Maps each Preferences snapshot to exactly one country-code string and passes it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CountryCodeCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to SharedPreferences when the DataStore key is unset
        val cc = value[UserPreferencesRepository.Keys.USER_PROFILE_COUNTRY_CODE]
            ?: repository.sharedPrefs.getString("user_profile_country_code", "+91")
            ?: "+91"
        // A stored empty string is emitted as is; the trailing "+91" covers a null from getString.
        collector.emit(cc)
    }
}
