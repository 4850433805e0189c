/*
 * Sets the business organization type to the fixed value ORG and takes no caller input.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBusinessOrganizationType(preferences: MutablePreferences) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_ORGANIZATION_TYPE] =
        "ORG"
}
