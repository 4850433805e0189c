/*
 * Writes the role-locked flag, the same key that setBusinessOrgRole always sets to true.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBusinessRoleLocked(preferences: MutablePreferences, locked: Boolean) {
    preferences[UserPreferencesRepository.Keys.BUSINESS_ROLE_LOCKED] = locked
}
