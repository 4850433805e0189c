/*
 * Emits the theme mode string for each Preferences snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeMapperCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a missing DataStore key triggers the fallback, so a blank stored value passes
        // through; "LIGHT" covers an absent or null SharedPreferences entry.
        collector.emit(
            value[UserPreferencesRepository.Keys.THEME_MODE] ?: repository.sharedPrefs.getString("theme_mode", "LIGHT") ?: "LIGHT"
        )
    }
}
