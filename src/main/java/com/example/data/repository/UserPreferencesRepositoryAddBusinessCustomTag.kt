/*
 * Copies the business tag set, or an empty set when absent, adds the tag and stores the copy; an
 * existing tag leaves the contents unchanged.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Adds a business custom tag. The caller passes the already trimmed input. */
internal fun addBusinessCustomTag(preferences: MutablePreferences, trimmed: String) {
    val current = preferences[UserPreferencesRepository.Keys.BUSINESS_CUSTOM_TAGS_SET] ?: emptySet()
    val newSet = current.toMutableSet()
    newSet.add(trimmed)
    preferences[UserPreferencesRepository.Keys.BUSINESS_CUSTOM_TAGS_SET] = newSet
}
