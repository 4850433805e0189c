/*
 * Saves the marketplace provider on/off flag unchanged through the preferences repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

private suspend fun persistMarketplaceProviderEnabled(repository: UserPreferencesRepository, checked: Boolean) {
    repository.setMarketplaceProviderEnabled(checked)
}
