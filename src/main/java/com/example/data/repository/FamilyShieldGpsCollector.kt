/*
 * Reads the family shield GPS flag from each preferences snapshot and passes it downstream,
 * reading shared preferences when the key is absent.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the family shield GPS setting for each preferences snapshot. */
class FamilyShieldGpsCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Falls back to the SharedPreferences value, default ON.
        val v = prefs[UserPreferencesRepository.Keys.FAMILY_SHIELD_GPS_ENABLED]
            ?: repository.sharedPrefs.getBoolean("family_shield_gps_enabled", true)
        // One value goes out per snapshot, even when it equals the previous one.
        collector.emit(v)
    }
}
