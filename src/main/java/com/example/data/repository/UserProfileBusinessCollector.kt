/*
 * Turns each Preferences snapshot into the profile business string and passes it downstream, one
 * emission per upstream value, with repository.sharedPrefs read afresh every time.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserProfileBusinessCollector(private val downstream: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    /**
     * With neither store holding the value, getString yields its default "", and the final ?: ""
     * covers a null from getString, so the emitted value is never null.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when DataStore has none
        downstream.emit(value[UserPreferencesRepository.Keys.USER_PROFILE_BUSINESS] ?: repository.sharedPrefs.getString("user_profile_business", "") ?: "")
    }
}
