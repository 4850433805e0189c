/*
 * Builds a DataStore edit lambda that overwrites the stored business value with the given string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileBusiness(business: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_BUSINESS] = business
        }
