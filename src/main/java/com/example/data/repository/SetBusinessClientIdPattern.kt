/*
 * Stores the business client id pattern string as given, overwriting any earlier pattern in the
 * passed preferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBusinessClientIdPattern(preferences: MutablePreferences, pattern: String) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_CLIENT_ID_PATTERN] = pattern
}
