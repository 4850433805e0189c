/*
 * Hands a created favorite category to the preferences repository unchanged.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun addCustomFavoriteCategory(prefs: UserPreferencesRepository, created: String) {
    prefs.addCustomFavoriteCategory(created)
}
