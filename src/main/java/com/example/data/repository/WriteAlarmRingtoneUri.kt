/*
 * Stores the chosen alarm ringtone URI string in the given preferences, replacing any earlier
 * value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeAlarmRingtoneUri(preferences: MutablePreferences, uri: String) {
    preferences[UserPreferencesRepository.Keys.ALARM_RINGTONE_URI] = uri
}
