/*
 * Saves the primary and secondary hex strings in one invocation, so both color keys are always
 * written together.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class CustomColorsEdit(
    private val primaryHex: String,
    private val secondaryHex: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Neither string is checked or parsed here; whatever text is given is stored unchanged.
        preferences[UserPreferencesRepository.Keys.CUSTOM_PRIMARY_COLOR_HEX] = primaryHex
        preferences[UserPreferencesRepository.Keys.CUSTOM_SECONDARY_COLOR_HEX] = secondaryHex
    }
}
