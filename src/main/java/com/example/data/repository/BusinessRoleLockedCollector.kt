/*
 * Turns each preferences snapshot into one Boolean emission, reading the DataStore lock flag first
 * and defaulting to false when neither store holds a value.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

class BusinessRoleLockedCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every emitted value must be Preferences; any other type makes this cast throw
        // ClassCastException out of emit.
        val p = value as Preferences
        // Falls back to the legacy SharedPreferences value when DataStore has no entry.
        val persistedLocked = p[Keys.BUSINESS_ROLE_LOCKED]
            ?: repository.sharedPrefs.getBoolean("business_role_locked", false)
        collector.emit(persistedLocked)
    }
}
