/*
 * Copies the stored prefix set, or an empty set when the key is absent, adds the given value and
 * writes the copy back under the same key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Adds a blocked number prefix to [Keys.BLOCKED_PREFIXES_SET]. */
internal fun addBlockedPrefix(preferences: MutablePreferences, clean: String) {
    val current = preferences[UserPreferencesRepository.Keys.BLOCKED_PREFIXES_SET] ?: emptySet()
    val newSet = current.toMutableSet()
    newSet.add(clean)
    preferences[UserPreferencesRepository.Keys.BLOCKED_PREFIXES_SET] = newSet
}
