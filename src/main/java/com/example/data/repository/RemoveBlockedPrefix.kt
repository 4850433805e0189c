/*
 * Removes one prefix from the blocked prefix set; when the set was never written, an empty set is
 * stored.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun removeBlockedPrefix(preferences: MutablePreferences, clean: String) {
    val current = (preferences[Keys.BLOCKED_PREFIXES_SET] ?: emptySet<String>()).toMutableSet()
    current.remove(clean)
    preferences[Keys.BLOCKED_PREFIXES_SET] = current
}
