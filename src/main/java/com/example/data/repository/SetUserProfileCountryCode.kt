/*
 * Builds a DataStore edit lambda that overwrites the stored country code; nothing is written until
 * it is invoked.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileCountryCode(countryCode: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_COUNTRY_CODE] = countryCode
        }
