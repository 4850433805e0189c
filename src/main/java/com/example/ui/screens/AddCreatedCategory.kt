/*
 * Passes the name unchanged to addCustomFavoriteCategory on the preferences repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

private suspend fun addCreatedCategory(prefs: UserPreferencesRepository, created: String) {
    prefs.addCustomFavoriteCategory(created)
}
