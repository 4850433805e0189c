/*
 * Passes the name as given to addCustomFavoriteCategory and does no trimming itself.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

private suspend fun addTrimmedCategory(prefs: UserPreferencesRepository, trimmed: String) {
    prefs.addCustomFavoriteCategory(trimmed)
}
