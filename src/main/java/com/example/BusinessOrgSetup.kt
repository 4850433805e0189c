/*
 * Sets up the user as the owner of an organization-type business and locks that role.
 */
package com.example

import com.example.data.repository.UserPreferencesRepository

/** Initializes the business org identity and locks the owner role in one step. */
suspend fun setupBusinessOrganization(userPrefs: UserPreferencesRepository) {
    userPrefs.setBusinessOrganizationType("ORG")
    userPrefs.setBusinessOrgRole("OWNER")
    // The lock is written last, after the type and the role.
    userPrefs.setBusinessRoleLocked(true)
}
