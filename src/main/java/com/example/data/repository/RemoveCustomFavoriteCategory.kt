/*
 * Removes nothing itself; it overwrites the stored custom favorite categories with the caller's
 * set, so callers pass the already reduced set.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/**
 * Stores the given set as the custom favorite categories.
 */
internal fun removeCustomFavoriteCategory(preferences: MutablePreferences, current: Set<String>) {
    preferences[Keys.CUSTOM_FAVORITE_CATEGORIES] = current
}
