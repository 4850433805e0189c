/*
 * Adds a tag to the hidden set by copying, adding and writing back; hiding an already hidden tag
 * leaves the set unchanged.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun hideTag(preferences: MutablePreferences, trimmed: String) {
    val current = (preferences[Keys.HIDDEN_TAGS_SET] ?: emptySet<String>()).toMutableSet()
    current.add(trimmed)
    preferences[Keys.HIDDEN_TAGS_SET] = current
}
