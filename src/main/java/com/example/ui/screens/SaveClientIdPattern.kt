/*
 * Saves the business client ID pattern to user preferences as given, with no checks.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun SaveClientIdPattern(
    userPrefs: UserPreferencesRepository,
    pattern: String
) {
    userPrefs.setBusinessClientIdPattern(pattern)
}
