/*
 * Maps each preferences snapshot to an SMTP host, preferring the stored key over the shared
 * preferences entry.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps preferences to the SMTP host.
 */
class SmtpHostCollector<T>(
    private val downstream: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // The second fallback covers a null from getString; a stored empty string is still
        // emitted.
        val valInfo = prefs[UserPreferencesRepository.Keys.SMTP_HOST] ?: repository.sharedPrefs.getString("smtp_host", "smtp.gmail.com") ?: "smtp.gmail.com"
        downstream.emit(valInfo)
    }
}
