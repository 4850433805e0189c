/*
 * Sets the TRON_AI_DEFAULT_SETTLED preference to true; this edit takes no argument and never
 * clears it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.settleTronAiDefaultsEdit() {
    this[UserPreferencesRepository.Keys.TRON_AI_DEFAULT_SETTLED] = true
}
