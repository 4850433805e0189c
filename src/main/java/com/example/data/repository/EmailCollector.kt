/*
 * Maps each Preferences snapshot to exactly one email string and passes it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmailCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to SharedPreferences when the DataStore key is unset
        val email = value[UserPreferencesRepository.Keys.USER_PROFILE_EMAIL]
            ?: repository.sharedPrefs.getString("user_profile_email", "")
            ?: ""
        // A stored empty string in DataStore wins over SharedPreferences; with nothing stored
        // anywhere the emitted email is empty, never null.
        collector.emit(email)
    }
}
