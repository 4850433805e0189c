/*
 * Makes the user organization staff and locks the role, as three preference writes in order.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun setStaffBusinessRole(userPrefs: UserPreferencesRepository) {
    userPrefs.setBusinessOrganizationType("ORG")
    userPrefs.setBusinessOrgRole("STAFF")
    userPrefs.setBusinessRoleLocked(true)
}
