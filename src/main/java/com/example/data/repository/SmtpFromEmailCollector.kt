/*
 * Maps each DataStore Preferences snapshot to an SMTP sender email address and passes it to the
 * wrapped collector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SmtpFromEmailCollector(private val collector: FlowCollector<String>, private val repository: UserPreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the DataStore key is absent, the SharedPreferences entry is used; the final default
        // covers a null getString result, so a String is always emitted.
        val safeValue = value[UserPreferencesRepository.Keys.SMTP_FROM_EMAIL] 
            ?: repository.sharedPrefs.getString("smtp_from_email", "") 
            ?: ""
        collector.emit(safeValue)
    }
}
