/*
 * Removes one personal custom tag, always saving the result under the per-mode personal key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun deletePersonalCustomTag(preferences: MutablePreferences, trimmed: String) {
    // Fall back to the legacy pooled set when the per-mode key
    // hasn't been written yet.
    val currentCustom = (preferences[Keys.PERSONAL_CUSTOM_TAGS_SET] ?: preferences[Keys.CUSTOM_TAGS_SET] ?: emptySet()).toMutableSet()
    // With only pooled {a, b} stored, deleting a saves {b} as the personal set and leaves the
    // pooled one intact.
    currentCustom.remove(trimmed)
    preferences[Keys.PERSONAL_CUSTOM_TAGS_SET] = currentCustom
}
