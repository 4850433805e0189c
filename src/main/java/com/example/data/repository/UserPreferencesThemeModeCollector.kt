/*
 * Resolves the theme mode to report from each Preferences snapshot, checking DataStore, then
 * SharedPreferences, and finally defaulting to LIGHT.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesThemeModeCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val activeMode = value.get(Keys.THEME_MODE) ?: repository.sharedPrefs.getString("theme_mode", "LIGHT") ?: "LIGHT"
        // For TRON_AI the underlying base mode is reported instead
        val result = if (activeMode.equals("TRON_AI", ignoreCase = true)) {
            // The base mode uses the same fallback order, ending in LIGHT. The match above ignores
            // case, so "tron_ai" also selects this branch.
            value.get(Keys.THEME_BASE_MODE) ?: repository.sharedPrefs.getString("theme_mode_base", "LIGHT") ?: "LIGHT"
        } else {
            activeMode
        }
        collector.emit(result)
    }
}
