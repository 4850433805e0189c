/*
 * Writes the given string into the favorite-categories JSON key and replaces the value stored
 * there.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun MutablePreferences.restoreFavoriteCategoriesJson(newJson: String) {
    this[Keys.FAVORITE_CATEGORIES_JSON] = newJson
}
