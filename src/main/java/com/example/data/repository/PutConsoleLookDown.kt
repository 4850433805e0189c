/*
 * Writes the chosen base look and forces the theme mode string to TRON_AI in the same edit, so
 * both change together.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/**
 * Pins the Console to the given base Look and sets the theme mode to TRON_AI.
 */
internal fun putConsoleLookDown(preferences: MutablePreferences, base: String) {
    preferences[Keys.THEME_BASE_MODE] = base
    preferences[Keys.THEME_MODE] = "TRON_AI"
}
