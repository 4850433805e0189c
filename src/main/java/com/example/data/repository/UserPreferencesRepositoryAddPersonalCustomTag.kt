/*
 * Adds a tag to the personal tag set, starting from the legacy single-feed set when no personal
 * set exists yet.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Adds a personal custom tag. Writes to [Keys.PERSONAL_CUSTOM_TAGS_SET] only;
 *  this function does no uniqueness check against the business tags. */
internal fun addPersonalCustomTag(preferences: MutablePreferences, trimmed: String) {
    // Read from the personal namespace, falling back to the legacy
    // single-feed set, and write to the personal namespace only.
    val current = preferences[UserPreferencesRepository.Keys.PERSONAL_CUSTOM_TAGS_SET]
        ?: preferences[UserPreferencesRepository.Keys.CUSTOM_TAGS_SET]
        ?: emptySet()
    val newSet = current.toMutableSet()
    newSet.add(trimmed)
    // Once this write happens, the personal key exists, so later reads stop falling back to the
    // legacy set, which stays as stored.
    preferences[UserPreferencesRepository.Keys.PERSONAL_CUSTOM_TAGS_SET] = newSet
}
