/*
 * Records an ORG organization with the STAFF role, then locks the role, in three separate writes.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun setStaffRoleLocked(userPrefs: UserPreferencesRepository) {
    userPrefs.setBusinessOrganizationType("ORG")
    userPrefs.setBusinessOrgRole("STAFF")
    userPrefs.setBusinessRoleLocked(true)
}
