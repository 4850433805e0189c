/*
 * Hands pinning or unpinning a contact to the user preferences repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal suspend fun togglePinContact(userPrefs: UserPreferencesRepository, contact: String) {
    userPrefs.togglePinContact(contact)
}
