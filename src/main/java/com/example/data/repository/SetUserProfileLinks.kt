/*
 * Builds a DataStore edit lambda that stores the links JSON text verbatim under the links key.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileLinks(json: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_LINKS_JSON] = json
        }
