/*
 * Makes the user an organization owner and locks the role, as three preference writes in order.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun setOwnerBusinessRole(userPrefs: UserPreferencesRepository) {
    userPrefs.setBusinessOrganizationType("ORG")
    userPrefs.setBusinessOrgRole("OWNER")
    userPrefs.setBusinessRoleLocked(true)
}
