/*
 * Emits one handle string per Preferences snapshot, taken from DataStore unless that value is
 * blank or absent.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfileHandleMapperCollector(
    private val collector: FlowCollector<String>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val handle = value[UserPreferencesRepository.Keys.USER_PROFILE_HANDLE]
        // Blank DataStore values fall back to the SharedPreferences copy
        val fallbackHandle = repository.sharedPrefs.getString("user_profile_handle", "") ?: ""
        // Example: a DataStore value of "  " is blank, so the SharedPreferences handle is sent; if
        // that is also missing, "" is emitted.
        collector.emit(if (handle.isNullOrBlank()) fallbackHandle else handle)
    }
}
