/*
 * Keeps the caller ringtone URI as a plain string, with no parsing or checking here.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCallerRingtoneUri(preferences: MutablePreferences, uri: String) {
    preferences[UserPreferencesRepository.Keys.CALLER_RINGTONE_URI] = uri
}
