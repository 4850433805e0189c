/*
 * Maps each Preferences snapshot to a carrier string, reading the DataStore key first and falling
 * back to the repository's SharedPreferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesCarrierCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        var carrier = value.get(Keys.USER_PROFILE_CARRIER)
        if (carrier == null) {
            carrier = repository.sharedPrefs.getString("user_profile_carrier", "")
        }
        collector.emit(carrier ?: "")
    }
}
