/*
 * Builds a DataStore edit lambda that overwrites the stored cover photo URL with the given string
 * as is.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileCoverPhotoUrl(coverPhotoUrl: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_COVER_PHOTO_URL] = coverPhotoUrl
        }
