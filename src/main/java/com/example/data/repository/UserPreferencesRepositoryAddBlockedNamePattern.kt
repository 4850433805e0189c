/*
 * Reads the blocked name pattern set, adds one trimmed pattern and writes the set back, seeding it
 * from the legacy comma-separated string on first use.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Adds a name-based contact block pattern. Stored in [Keys.BLOCKED_NAME_PATTERNS_SET],
 *  lazily migrating any legacy comma-separated string. */
internal fun addBlockedNamePattern(preferences: MutablePreferences, pattern: String) {
    // For a legacy value "a, ,b" the set starts as {a, b}; the legacy key is not removed here.
    val current = preferences[UserPreferencesRepository.Keys.BLOCKED_NAME_PATTERNS_SET]?.toMutableSet()
        ?: preferences[UserPreferencesRepository.Keys.LEGACY_BLOCKED_NAME_PATTERNS]
            ?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }?.toMutableSet()
        ?: mutableSetOf()
    current.add(pattern.trim())
    preferences[UserPreferencesRepository.Keys.BLOCKED_NAME_PATTERNS_SET] = current
}
