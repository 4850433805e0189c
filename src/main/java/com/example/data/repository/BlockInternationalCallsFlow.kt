package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Falls back to the legacy SharedPreferences value when the DataStore has none.
internal fun UserPreferencesRepository.blockInternationalCallsFlow(preferencesFlow: Flow<Preferences>): Flow<Boolean> =
        preferencesFlow.map { preferences ->
            preferences[Keys.BLOCK_INTERNATIONAL_CALLS]
                ?: sharedPrefs.getBoolean("block_international_calls", false)
        }
