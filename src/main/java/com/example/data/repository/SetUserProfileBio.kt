/*
 * Builds a DataStore edit lambda that overwrites the stored bio with the given string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileBio(bio: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_BIO] = bio
        }
