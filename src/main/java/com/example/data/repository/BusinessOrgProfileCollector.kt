/*
 * Builds one BusinessOrgProfile from each preferences snapshot and emits it downstream. Each field
 * is resolved on its own, so a single profile can mix DataStore values, legacy SharedPreferences
 * values and defaults.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import com.example.data.repository.UserPreferencesRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

class BusinessOrgProfileCollector<T>(
    private val collector: FlowCollector<UserPreferencesRepository.BusinessOrgProfile>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast requires every emitted value to be Preferences; anything else throws
        // ClassCastException.
        val p = value as Preferences
        // Each field prefers DataStore, then legacy SharedPreferences, then a default.
        val code = p[Keys.ORG_CODE]
            ?: repository.sharedPrefs.getString("org_profile_code", "") ?: ""
        // With no org name in either store, the DataStore staff parent company is used, else
        // empty; the trailing elvis covers getString returning null.
        val companyName = p[Keys.ORG_COMPANY_NAME]
            ?: repository.sharedPrefs.getString("org_profile_company_name", p[Keys.STAFF_PARENT_COMPANY] ?: "") ?: ""
        // Owner name, phone and email likewise fall back to the matching DataStore user profile
        // entries before becoming empty.
        val ownerName = p[Keys.ORG_OWNER_NAME]
            ?: repository.sharedPrefs.getString("org_profile_owner_name", p[Keys.USER_PROFILE_NAME] ?: "") ?: ""
        val ownerPhone = p[Keys.ORG_OWNER_PHONE]
            ?: repository.sharedPrefs.getString("org_profile_owner_phone", p[Keys.USER_PROFILE_PHONE] ?: "") ?: ""
        val ownerEmail = p[Keys.ORG_OWNER_EMAIL]
            ?: repository.sharedPrefs.getString("org_profile_owner_email", p[Keys.USER_PROFILE_EMAIL] ?: "") ?: ""
        val industry = p[Keys.ORG_INDUSTRY]
            ?: repository.sharedPrefs.getString("org_profile_industry", "Enterprise") ?: "Enterprise"
        val address = p[Keys.ORG_ADDRESS]
            ?: repository.sharedPrefs.getString("org_profile_address", "") ?: ""
        val website = p[Keys.ORG_WEBSITE]
            ?: repository.sharedPrefs.getString("org_profile_website", "") ?: ""
        val taxId = p[Keys.ORG_TAX_ID]
            ?: repository.sharedPrefs.getString("org_profile_tax_id", "") ?: ""
        // Employee count defaults to 1, not 0, when neither store has a value.
        val empCount = p[Keys.ORG_EMPLOYEE_COUNT]
            ?: repository.sharedPrefs.getInt("org_profile_employee_count", 1)
        val workingHours = p[Keys.ORG_WORKING_HOURS]
            ?: repository.sharedPrefs.getString("org_profile_working_hours", "Mon - Sat: 9:00 AM - 7:00 PM") ?: "Mon - Sat: 9:00 AM - 7:00 PM"

        // Arguments are positional, so this order must match the BusinessOrgProfile parameter
        // order.
        collector.emit(
            UserPreferencesRepository.BusinessOrgProfile(
                code, companyName, ownerName, ownerPhone, ownerEmail,
                industry, address, website, taxId, empCount, workingHours
            )
        )
    }
}
