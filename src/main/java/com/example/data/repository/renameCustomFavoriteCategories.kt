/*
 * Replaces the stored custom favorite category set with the given set as a whole, not merging
 * entries.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun MutablePreferences.renameCustomFavoriteCategories(current: Set<String>) {
    this[Keys.CUSTOM_FAVORITE_CATEGORIES] = current
}
