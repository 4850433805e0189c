/*
 * Maps each Preferences snapshot to the profile published flag, taking the DataStore value first
 * and the SharedPreferences value otherwise.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserProfileIsPublishedCollector(private val collector: FlowCollector<Boolean>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value[UserPreferencesRepository.Keys.USER_PROFILE_IS_PUBLISHED]
        // Falls back to the SharedPreferences value when the DataStore value is missing
        val fallback = repository.sharedPrefs.getBoolean("user_profile_is_published", false)
        // Only a missing key falls back. A stored false in DataStore is emitted even when
        // SharedPreferences holds true.
        collector.emit(p ?: fallback)
    }
}
