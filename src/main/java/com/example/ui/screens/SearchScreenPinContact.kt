/*
 * Toggles the pinned state of a contact string in user preferences by handing it straight to the
 * repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

class SearchScreenPinContact(
    private val userPrefs: UserPreferencesRepository,
    private val contact: String
) {
    suspend operator fun invoke() {
        userPrefs.togglePinContact(contact)
    }
}
