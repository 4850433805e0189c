/*
 * Maps each Preferences snapshot to exactly one email-locked flag and passes it downstream.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmailLockedCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to SharedPreferences when the DataStore key is unset
        val locked = value[UserPreferencesRepository.Keys.USER_EMAIL_LOCKED]
            ?: repository.sharedPrefs.getBoolean("user_email_locked", false)
        // A stored false in DataStore wins even if SharedPreferences holds true; getBoolean gives
        // false when its key is absent.
        collector.emit(locked)
    }
}
