/*
 * Saves a new user-created favorite category name in the preferences.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun createFavoriteCategory(prefs: UserPreferencesRepository, created: String) {
    prefs.addCustomFavoriteCategory(created)
}
