/*
 * Maps each Preferences snapshot to the profile cover photo URL, taking the DataStore value first
 * and the SharedPreferences copy otherwise.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserProfileCoverPhotoUrlCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value[UserPreferencesRepository.Keys.USER_PROFILE_COVER_PHOTO_URL]
        // Falls back to the SharedPreferences value when the DataStore value is missing or blank
        val fallback = repository.sharedPrefs.getString("user_profile_cover_photo_url", "") ?: ""
        // SharedPreferences is read again on every snapshot, even when the DataStore value is
        // used. A blank value such as "  " counts as missing and emits the fallback, and the
        // emitted string is never null.
        collector.emit(if (p.isNullOrBlank()) fallback else p)
    }
}
