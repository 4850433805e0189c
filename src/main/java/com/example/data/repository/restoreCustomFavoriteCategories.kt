/*
 * Puts the given set back as the custom favorite categories and replaces any set stored before.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun MutablePreferences.restoreCustomFavoriteCategories(current: Set<String>) {
    this[Keys.CUSTOM_FAVORITE_CATEGORIES] = current
}
