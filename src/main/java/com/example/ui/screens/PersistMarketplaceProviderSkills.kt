/*
 * Saves the provider skills text unchanged through the user preferences repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

private suspend fun persistMarketplaceProviderSkills(repository: UserPreferencesRepository, newVal: String) {
    repository.setMarketplaceProviderSkills(newVal)
}
