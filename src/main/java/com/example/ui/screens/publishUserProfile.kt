/*
 * Marks the user's profile as published in stored preferences.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun publishUserProfile(userPrefs: UserPreferencesRepository) {
    userPrefs.setUserProfilePublished(true)
}
