/*
 * Emits the profile photo URL for each Preferences snapshot, preferring the DataStore value and
 * otherwise using the SharedPreferences copy.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfilePhotoUrlMapperCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val photoUrl = value[UserPreferencesRepository.Keys.USER_PROFILE_PHOTO_URL]
        // Blank DataStore values fall back to the SharedPreferences copy
        val fallbackPhotoUrl = repository.sharedPrefs.getString("user_profile_photo_url", "") ?: ""
        collector.emit(if (photoUrl.isNullOrBlank()) fallbackPhotoUrl else photoUrl)
    }
}
