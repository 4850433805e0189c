/*
 * Overwrites the stored favorite-categories JSON with the given string, discarding whatever the
 * key held before.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun MutablePreferences.removeCustomFavoriteCategoryJson(newJson: String) {
    this[Keys.FAVORITE_CATEGORIES_JSON] = newJson
}
