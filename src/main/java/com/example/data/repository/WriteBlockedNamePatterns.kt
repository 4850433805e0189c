/*
 * Replaces the whole stored set of blocked name patterns, so an empty set is saved as empty rather
 * than removed.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun writeBlockedNamePatterns(preferences: MutablePreferences, patterns: Set<String>) {
    preferences[UserPreferencesRepository.Keys.BLOCKED_NAME_PATTERNS_SET] = patterns
}
