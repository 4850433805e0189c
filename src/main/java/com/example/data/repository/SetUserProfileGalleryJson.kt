/*
 * Builds a DataStore edit lambda that stores the gallery JSON text verbatim without parsing it.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileGalleryJson(json: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_GALLERY_JSON] = json
        }
