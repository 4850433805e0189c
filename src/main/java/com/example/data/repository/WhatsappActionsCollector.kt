/*
 * Maps every DataStore Preferences snapshot to the WhatsApp-actions flag and passes that Boolean
 * to the downstream collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class WhatsappActionsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives null and triggers the fallback below, while a stored false stays
        // false; with neither store set, true is emitted.
        val stored = value[UserPreferencesRepository.Keys.SHOW_WHATSAPP_ACTIONS_ENABLED]
        // Falls back to SharedPreferences when the DataStore has no value
        collector.emit(stored ?: repository.sharedPrefs.getBoolean("show_whatsapp_actions_enabled", true))
    }
}
