/*
 * Resolves the slug-change timestamp for each Preferences snapshot from DataStore or, failing
 * that, SharedPreferences.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences

class UserProfileSlugChangedAtCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Long>, private val repository: UserPreferencesRepository) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val datastoreVal = value[UserPreferencesRepository.Keys.USER_PROFILE_SLUG_LAST_CHANGED_AT]
        // Defaults to 0L when the key is absent.
        val prefsVal = repository.sharedPrefs.getLong("user_profile_slug_last_changed_at", 0L)
        // The DataStore value is used only when it is set and positive
        val effectiveVal = if (datastoreVal != null && datastoreVal > 0L) datastoreVal else prefsVal
        // Example: DataStore 0 and SharedPreferences 42 emit 42; DataStore 7 emits 7 regardless;
        // both missing emit 0.
        collector.emit(effectiveVal)
    }
}
