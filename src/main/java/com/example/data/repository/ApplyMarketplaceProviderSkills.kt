/*
 * Stores the provider skills string in the mutable preferences, replacing any earlier value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyMarketplaceProviderSkills(preferences: MutablePreferences, skills: String) {
    preferences[UserPreferencesRepository.Keys.MARKETPLACE_PROVIDER_SKILLS] = skills
}
