/*
 * Turns each Preferences snapshot into the profile avatar string and passes it downstream, one
 * emission per upstream value, with repository.sharedPrefs read afresh every time.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserProfileAvatarCollector(private val downstream: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    /**
     * The same escaped default is used both as the getString default and after the final ?:, so a
     * missing or null value still emits that default, never null.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the SharedPreferences value when DataStore has none
        downstream.emit(value[UserPreferencesRepository.Keys.USER_PROFILE_AVATAR] ?: repository.sharedPrefs.getString("user_profile_avatar", "\uD83D\uDC64") ?: "\uD83D\uDC64")
    }
}
