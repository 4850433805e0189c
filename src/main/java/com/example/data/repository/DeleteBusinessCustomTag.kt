/*
 * Removes one name from the business custom tag set by copying the stored set, dropping the name
 * and writing the copy back.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun deleteBusinessCustomTag(preferences: MutablePreferences, trimmed: String) {
    val currentCustom = (preferences[Keys.BUSINESS_CUSTOM_TAGS_SET] ?: emptySet<String>()).toMutableSet()
    currentCustom.remove(trimmed)
    preferences[Keys.BUSINESS_CUSTOM_TAGS_SET] = currentCustom
}
