/*
 * Empties both the personal tag set and the legacy single-feed set, so a later read of personal
 * tags cannot fall back to old legacy tags.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Clears all personal custom tags. Wipes both the personal
 *  namespace AND the legacy single-feed namespace. */
internal fun clearAllPersonalCustomTags(preferences: MutablePreferences) {
    preferences[UserPreferencesRepository.Keys.PERSONAL_CUSTOM_TAGS_SET] = emptySet()
    // Also clear the legacy single-feed key, which serves as the
    // fallback when PERSONAL_CUSTOM_TAGS_SET is missing.
    preferences[UserPreferencesRepository.Keys.CUSTOM_TAGS_SET] = emptySet()
}
