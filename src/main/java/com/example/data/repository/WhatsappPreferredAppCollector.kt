/*
 * Maps each DataStore Preferences snapshot to the preferred WhatsApp app choice and passes it to
 * the wrapped collector; an upstream Preferences flow must collect into it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WhatsappPreferredAppCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the DataStore key is absent, the SharedPreferences entry is used, and "AUTO" covers a
        // null getString result, so a String is always emitted.
        val safeValue = value[UserPreferencesRepository.Keys.WHATSAPP_PREFERRED_APP] 
            ?: repository.sharedPrefs.getString("whatsapp_preferred_app", "AUTO") 
            ?: "AUTO"
        collector.emit(safeValue)
    }
}
