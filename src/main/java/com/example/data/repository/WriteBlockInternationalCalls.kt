/*
 * Stores the international-call blocking flag in the passed preferences, overwriting the previous
 * setting.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeBlockInternationalCalls(preferences: MutablePreferences, enabled: Boolean) {
    preferences[UserPreferencesRepository.Keys.BLOCK_INTERNATIONAL_CALLS] = enabled
}
