/*
 * Overwrites the custom favorite category set with the caller's set, which replaces the stored one
 * whole.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the updated set of custom favorite categories. */
internal fun addCustomFavoriteCategory(preferences: MutablePreferences, current: Set<String>) {
    preferences[UserPreferencesRepository.Keys.CUSTOM_FAVORITE_CATEGORIES] = current
}
