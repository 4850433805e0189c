/*
 * Stores the notification ringtone URI as a plain string in the given mutable preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNotificationRingtoneUri(preferences: MutablePreferences, uri: String) {
    preferences[UserPreferencesRepository.Keys.NOTIFICATION_RINGTONE_URI] = uri
}
