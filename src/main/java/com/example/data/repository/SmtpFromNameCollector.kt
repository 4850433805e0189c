/*
 * Maps each DataStore Preferences snapshot to an SMTP sender name and passes it to the wrapped
 * collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmtpFromNameCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the DataStore key is absent, the SharedPreferences entry is used; the final default
        // covers a null getString result, so a String is always emitted.
        val safeValue = value[UserPreferencesRepository.Keys.SMTP_FROM_NAME] 
            ?: repository.sharedPrefs.getString("smtp_from_name", "WhoCaller Mail") 
            ?: "WhoCaller Mail"
        collector.emit(safeValue)
    }
}
