/*
 * Stores the given string as the favorite-categories JSON and overwrites any earlier value under
 * that key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun MutablePreferences.renameCustomFavoriteCategoryJson(newJson: String) {
    this[Keys.FAVORITE_CATEGORIES_JSON] = newJson
}
