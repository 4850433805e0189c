/*
 * Replaces the stored blocked-prefix set with the given set, so earlier entries are not merged in.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBlockedPrefixes(preferences: MutablePreferences, prefixes: Set<String>) {
    preferences[UserPreferencesRepository.Keys.BLOCKED_PREFIXES_SET] = prefixes
}
