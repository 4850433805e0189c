/*
 * Saves newVal unchanged as the marketplace-provider skills preference; call it from a coroutine.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal class ProfileScreenMarketplaceSkills(
    private val userPrefs: UserPreferencesRepository,
    private val newVal: String
) {
    suspend operator fun invoke() {
        userPrefs.setMarketplaceProviderSkills(newVal)
    }
}
