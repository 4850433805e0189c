/*
 * Removes each organization profile key one by one, so every field reads as absent afterward
 * rather than as an empty string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/** Clears the whole organization profile block. */
internal fun clearOrganizationProfile(preferences: MutablePreferences) {
    // Readers must handle a missing value for every field here, and a newly added profile key
    // needs its own remove call in this list or it survives the clear.
    preferences.remove(UserPreferencesRepository.Keys.ORG_CODE)
    preferences.remove(UserPreferencesRepository.Keys.ORG_COMPANY_NAME)
    preferences.remove(UserPreferencesRepository.Keys.ORG_OWNER_NAME)
    preferences.remove(UserPreferencesRepository.Keys.ORG_OWNER_PHONE)
    preferences.remove(UserPreferencesRepository.Keys.ORG_OWNER_EMAIL)
    preferences.remove(UserPreferencesRepository.Keys.ORG_INDUSTRY)
    preferences.remove(UserPreferencesRepository.Keys.ORG_ADDRESS)
    preferences.remove(UserPreferencesRepository.Keys.ORG_WEBSITE)
    preferences.remove(UserPreferencesRepository.Keys.ORG_TAX_ID)
    preferences.remove(UserPreferencesRepository.Keys.ORG_EMPLOYEE_COUNT)
    preferences.remove(UserPreferencesRepository.Keys.ORG_WORKING_HOURS)
}
