/*
 * Saves the role and, in the same preferences object, forces the organization type to ORG and
 * locks the role.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBusinessOrgRole(preferences: MutablePreferences, cleanRole: String) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_ORG_ROLE] = cleanRole
    preferences[UserPreferencesRepository.Keys.BUSINESS_ORGANIZATION_TYPE] = "ORG"
    preferences[UserPreferencesRepository.Keys.BUSINESS_ROLE_LOCKED] = true
}
