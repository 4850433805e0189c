/*
 * Stores checked as the marketplace-provider enabled preference; call it from a coroutine.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

internal class ProfileScreenMarketplaceEnable(
    private val userPrefs: UserPreferencesRepository,
    private val checked: Boolean
) {
    suspend operator fun invoke() {
        userPrefs.setMarketplaceProviderEnabled(checked)
    }
}
