/*
 * Stores organization type ORG, role STAFF and the role-locked flag in user preferences.
 */
package com.example

internal suspend fun configureBusinessDefaults(userPrefs: com.example.data.repository.UserPreferencesRepository) {
    userPrefs.setBusinessOrganizationType("ORG")
    userPrefs.setBusinessOrgRole("STAFF")
    userPrefs.setBusinessRoleLocked(true)
}
