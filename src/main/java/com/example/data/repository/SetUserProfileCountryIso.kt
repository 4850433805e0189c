/*
 * Builds a DataStore edit lambda that overwrites the stored country ISO value with the given
 * string as is.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

fun setUserProfileCountryIso(countryIso: String): suspend (MutablePreferences) -> Unit = {
            it[Keys.USER_PROFILE_COUNTRY_ISO] = countryIso
        }
