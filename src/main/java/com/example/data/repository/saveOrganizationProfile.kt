/*
 * Copies each organization profile field into its own preference key and overwrites the earlier
 * values.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.BusinessOrgProfile
import com.example.data.repository.UserPreferencesRepository.Keys

internal fun MutablePreferences.saveOrganizationProfile(profile: BusinessOrgProfile) {
    this[Keys.ORG_CODE] = profile.orgCode
    this[Keys.ORG_COMPANY_NAME] = profile.companyName
    this[Keys.ORG_OWNER_NAME] = profile.ownerName
    this[Keys.ORG_OWNER_PHONE] = profile.ownerPhone
    this[Keys.ORG_OWNER_EMAIL] = profile.ownerEmail
    this[Keys.ORG_INDUSTRY] = profile.industry
    this[Keys.ORG_ADDRESS] = profile.address
    this[Keys.ORG_WEBSITE] = profile.website
    this[Keys.ORG_TAX_ID] = profile.taxId
    this[Keys.ORG_EMPLOYEE_COUNT] = profile.employeeCount
    this[Keys.ORG_WORKING_HOURS] = profile.workingHours
    // The company name is stored a second time under the staff parent-company key. After every
    // save, both keys hold the same name.
    this[Keys.STAFF_PARENT_COMPANY] = profile.companyName
}
