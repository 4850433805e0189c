/*
 * Reduces each Preferences snapshot to the auto-templates flag and forwards it downstream, one
 * Boolean per snapshot, for WhatsappAutoTemplatesEnabledFlow.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WhatsappAutoTemplatesEnabledCollector(private val collector: FlowCollector<Boolean>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    /**
     * Lookup order is DataStore key, then the shared preferences key, then true, so a fresh
     * install with neither stored emits true.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the shared preferences value when the DataStore has none
        collector.emit(value[UserPreferencesRepository.Keys.WHATSAPP_AUTO_TEMPLATES_ENABLED] ?: repository.sharedPrefs.getBoolean("whatsapp_auto_templates_enabled", true))
    }
}
