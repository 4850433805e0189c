/*
 * Sets the profile's published preference to false; it must run inside a coroutine.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal class ProfileScreenUnpublish(
    private val userPrefs: UserPreferencesRepository
) {
    suspend operator fun invoke() {
        userPrefs.setUserProfilePublished(false)
    }
}
