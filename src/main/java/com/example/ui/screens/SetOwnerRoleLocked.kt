/*
 * Records an ORG organization with the OWNER role, then locks the role, in three separate writes.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun setOwnerRoleLocked(userPrefs: UserPreferencesRepository) {
    userPrefs.setBusinessOrganizationType("ORG")
    userPrefs.setBusinessOrgRole("OWNER")
    userPrefs.setBusinessRoleLocked(true)
}
