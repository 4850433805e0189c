/*
 * Builds a DataStore edit lambda that overwrites the stored handle with the given string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileHandle(handle: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_HANDLE] = handle
        }
