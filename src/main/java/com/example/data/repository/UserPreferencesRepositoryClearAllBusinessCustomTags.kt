/*
 * Writes an empty business tag set rather than removing the key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Clears all business custom tags only. */
internal fun clearAllBusinessCustomTags(preferences: MutablePreferences) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_CUSTOM_TAGS_SET] = emptySet()
}
