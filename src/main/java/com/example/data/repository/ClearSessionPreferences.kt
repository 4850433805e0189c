/*
 * Resets preferences to a signed-out state: it wipes every key, then writes role NONE, an empty
 * group code and a zero timestamp.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.example.data.repository.ParentalPreferencesRepository.Keys

private class ClearSessionPreferences {
    operator fun invoke(preferences: MutablePreferences) {
        preferences.clear()
        preferences[Keys.ROLE] = "NONE"
        preferences[Keys.GROUP_CODE] = ""
        preferences[Keys.UPDATED_AT] = 0L
    }
}
