/*
 * Builds a DataStore edit lambda that overwrites the stored email with the given string as is.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileEmail(email: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_EMAIL] = email
        }
