/*
 * Emits the custom primary color hex string for every Preferences snapshot, so downstream always
 * receives a String.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomPrimaryColorHexCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    /**
     * orEmpty applies to the getString result before the elvis, so a null from the legacy store
     * becomes an empty string.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the legacy SharedPreferences value when DataStore has none
        collector.emit(
            value[UserPreferencesRepository.Keys.CUSTOM_PRIMARY_COLOR_HEX]
                ?: repository.sharedPrefs.getString("custom_primary_color_hex", "")
                .orEmpty(),
        )
    }
}
