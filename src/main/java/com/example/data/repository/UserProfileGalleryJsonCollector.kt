/*
 * Maps each Preferences snapshot to the profile gallery JSON text, taking the DataStore value
 * first and the SharedPreferences copy otherwise.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserProfileGalleryJsonCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val g = value[UserPreferencesRepository.Keys.USER_PROFILE_GALLERY_JSON]
        // Falls back to the SharedPreferences value when the DataStore value is missing or blank
        val fallback = repository.sharedPrefs.getString("user_profile_gallery_json", "") ?: ""
        // The text is passed on as stored and is not parsed here. A blank DataStore value emits
        // the fallback, which is "" when SharedPreferences has no entry.
        collector.emit(if (g.isNullOrBlank()) fallback else g)
    }
}
