/*
 * Keeps user settings in two stores at once: a SharedPreferences instance reached through
 * sharedPrefs and a Preferences DataStore on the context. Every write or clear updates both stores
 * with the same keys. SharedPreferences is written first with apply(), then the DataStore through
 * a suspending edit. The Flow readers take the DataStore value, fall back to SharedPreferences,
 * and then to fixed defaults, so values that exist only in SharedPreferences still show up. Pin
 * toggling normalizes numbers, runs one DataStore transaction, and then writes an audit entry.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.PhoneNumberNormalizer
import com.example.util.SecurePreferencesVault
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(private val context: Context) {

    // --- Staff Device Session ---
    suspend fun clearStaffDeviceSession() {
        // 1. Write to standard SharedPreferences
        sharedPrefs.edit()
            .putBoolean("is_staff_device_mode", false)
            .remove("staff_pairing_code")
            .remove("staff_device_id")
            .remove("staff_name")
            .remove("staff_phone")
            .remove("staff_role")
            .remove("staff_department")
            .remove("staff_parent_company")
            .remove("staff_parent_phone")
            .apply()

        // 2. Write to Preferences DataStore
        val store = context.dataStore
        // The DataStore edit suspends until it is committed, while the apply() above returns
        // before its disk write. The mode flag is written as false rather than removed, so readers
        // get an explicit false instead of the default they pass.
        store.edit { prefs ->
            prefs[booleanPreferencesKey("is_staff_device_mode")] = false
            prefs.remove(stringPreferencesKey("staff_pairing_code"))
            prefs.remove(stringPreferencesKey("staff_device_id"))
            prefs.remove(stringPreferencesKey("staff_name"))
            prefs.remove(stringPreferencesKey("staff_phone"))
            prefs.remove(stringPreferencesKey("staff_role"))
            prefs.remove(stringPreferencesKey("staff_department"))
            prefs.remove(stringPreferencesKey("staff_parent_company"))
            prefs.remove(stringPreferencesKey("staff_parent_phone"))
        }
    }

    // --- Business Org Profile ---
    val organizationProfile: Flow<BusinessOrgProfile> = context.dataStore.data.map { prefs ->
        BusinessOrgProfile(
            orgCode = prefs[stringPreferencesKey("org_profile_code")] ?: "",
            companyName = prefs[stringPreferencesKey("org_profile_company_name")] ?: sharedPrefs.getString("staff_parent_company", "") ?: "",
            ownerName = prefs[stringPreferencesKey("org_profile_owner_name")] ?: sharedPrefs.getString("user_profile_name", "") ?: "",
            ownerPhone = prefs[stringPreferencesKey("org_profile_owner_phone")] ?: sharedPrefs.getString("user_profile_phone", "") ?: "",
            ownerEmail = prefs[stringPreferencesKey("org_profile_owner_email")] ?: sharedPrefs.getString("user_profile_email", "") ?: "",
            industry = prefs[stringPreferencesKey("org_profile_industry")] ?: "Enterprise",
            address = prefs[stringPreferencesKey("org_profile_address")] ?: "",
            website = prefs[stringPreferencesKey("org_profile_website")] ?: "",
            taxId = prefs[stringPreferencesKey("org_profile_tax_id")] ?: "",
            employeeCount = prefs[intPreferencesKey("org_profile_employee_count")] ?: 1,
            workingHours = prefs[stringPreferencesKey("org_profile_working_hours")] ?: "Mon - Sat: 9:00 AM - 7:00 PM"
        )
    }

    // Synchronous read from SharedPreferences
    fun getOrganizationProfileSync(): BusinessOrgProfile {
        // Reads only SharedPreferences, repeating the Flow's fallback chain in a blocking call.
        // The org key's default is the legacy key's value. For example, if
        // org_profile_company_name is absent and staff_parent_company is "Acme", companyName is
        // "Acme". Industry defaults to "Enterprise" and employee count to 1, as in the Flow.
        return BusinessOrgProfile(
            orgCode = sharedPrefs.getString("org_profile_code", "") ?: "",
            companyName = sharedPrefs.getString("org_profile_company_name", sharedPrefs.getString("staff_parent_company", "") ?: "") ?: "",
            ownerName = sharedPrefs.getString("org_profile_owner_name", sharedPrefs.getString("user_profile_name", "") ?: "") ?: "",
            ownerPhone = sharedPrefs.getString("org_profile_owner_phone", sharedPrefs.getString("user_profile_phone", "") ?: "") ?: "",
            ownerEmail = sharedPrefs.getString("org_profile_owner_email", sharedPrefs.getString("user_profile_email", "") ?: "") ?: "",
            industry = sharedPrefs.getString("org_profile_industry", "Enterprise") ?: "Enterprise",
            address = sharedPrefs.getString("org_profile_address", "") ?: "",
            website = sharedPrefs.getString("org_profile_website", "") ?: "",
            taxId = sharedPrefs.getString("org_profile_tax_id", "") ?: "",
            employeeCount = sharedPrefs.getInt("org_profile_employee_count", 1),
            workingHours = sharedPrefs.getString("org_profile_working_hours", "Mon - Sat: 9:00 AM - 7:00 PM") ?: "Mon - Sat: 9:00 AM - 7:00 PM"
        )
    }

    /**
     * Every field is written to both stores, empty strings included. Once a profile is saved,
     * readers find each org key present and never fall back to the user_profile or
     * staff_parent_company keys.
     */
    suspend fun saveOrganizationProfile(profile: BusinessOrgProfile) {
        sharedPrefs.edit()
            .putString("org_profile_code", profile.orgCode)
            .putString("org_profile_company_name", profile.companyName)
            .putString("org_profile_owner_name", profile.ownerName)
            .putString("org_profile_owner_phone", profile.ownerPhone)
            .putString("org_profile_owner_email", profile.ownerEmail)
            .putString("org_profile_industry", profile.industry)
            .putString("org_profile_address", profile.address)
            .putString("org_profile_website", profile.website)
            .putString("org_profile_tax_id", profile.taxId)
            .putInt("org_profile_employee_count", profile.employeeCount)
            .putString("org_profile_working_hours", profile.workingHours)
            .putString("staff_parent_company", profile.companyName)
            .apply()

        val store = context.dataStore
        store.edit { prefs ->
            prefs[stringPreferencesKey("org_profile_code")] = profile.orgCode
            prefs[stringPreferencesKey("org_profile_company_name")] = profile.companyName
            prefs[stringPreferencesKey("org_profile_owner_name")] = profile.ownerName
            prefs[stringPreferencesKey("org_profile_owner_phone")] = profile.ownerPhone
            prefs[stringPreferencesKey("org_profile_owner_email")] = profile.ownerEmail
            prefs[stringPreferencesKey("org_profile_industry")] = profile.industry
            prefs[stringPreferencesKey("org_profile_address")] = profile.address
            prefs[stringPreferencesKey("org_profile_website")] = profile.website
            prefs[stringPreferencesKey("org_profile_tax_id")] = profile.taxId
            prefs[intPreferencesKey("org_profile_employee_count")] = profile.employeeCount
            prefs[stringPreferencesKey("org_profile_working_hours")] = profile.workingHours
            // Copies companyName into staff_parent_company as well, so the legacy key that readers
            // fall back on matches the saved name.
            prefs[stringPreferencesKey("staff_parent_company")] = profile.companyName
        }
    }

    /**
     * Removes the org keys from both stores, so readers return defaults again. After a clear,
     * companyName and the owner fields fall back to the staff_parent_company and user_profile
     * keys, which stay in place.
     */
    suspend fun clearOrganizationProfile() {
        sharedPrefs.edit()
            .remove("org_profile_code")
            .remove("org_profile_company_name")
            .remove("org_profile_owner_name")
            .remove("org_profile_owner_phone")
            .remove("org_profile_owner_email")
            .remove("org_profile_industry")
            .remove("org_profile_address")
            .remove("org_profile_website")
            .remove("org_profile_tax_id")
            .remove("org_profile_employee_count")
            .remove("org_profile_working_hours")
            .apply()

        val store = context.dataStore
        store.edit { prefs ->
            prefs.remove(stringPreferencesKey("org_profile_code"))
            prefs.remove(stringPreferencesKey("org_profile_company_name"))
            prefs.remove(stringPreferencesKey("org_profile_owner_name"))
            prefs.remove(stringPreferencesKey("org_profile_owner_phone"))
            prefs.remove(stringPreferencesKey("org_profile_owner_email"))
            prefs.remove(stringPreferencesKey("org_profile_industry"))
            prefs.remove(stringPreferencesKey("org_profile_address"))
            prefs.remove(stringPreferencesKey("org_profile_website"))
            prefs.remove(stringPreferencesKey("org_profile_tax_id"))
            prefs.remove(intPreferencesKey("org_profile_employee_count"))
            prefs.remove(stringPreferencesKey("org_profile_working_hours"))
        }
    }

    // --- Pinned Contacts (Top Contacts) ---
    val pinnedContacts: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[Keys.PINNED_CONTACTS_SET] ?: sharedPrefs.getStringSet("pinned_contacts_set", emptySet()) ?: emptySet()
    }

    /**
     * Pins the number if no stored entry matches it; otherwise it removes every matching entry,
     * then writes an audit entry. Matching is loose. An entry matches if it equals the normalized,
     * digit-only or trimmed input, if it normalizes to the same value, or if isSameNumber reports
     * a match. One toggle can therefore remove several entries stored in different forms.
     */
    suspend fun togglePinContact(phone: String) {
        val normalizedPhone = PhoneNumberNormalizer.normalize(phone)
        // Keeps only digits and '+', for example "(555) 010-2000" becomes "5550102000". This is
        // the stored identity when normalization yields a blank result.
        val cleanPhone = phone.replace(Regex("[^0-9+]"), "").trim()

        // Input with nothing usable in either form returns before any store is touched or any
        // audit entry is written.
        if (normalizedPhone.isBlank() && cleanPhone.isBlank()) return

        // Assigned inside the transaction and read after edit returns to choose the audit action
        // and message.
        var isUnpinning = false

        // Starts from the DataStore set, or from the SharedPreferences set when the DataStore has
        // none. The first toggle after values exist only in SharedPreferences therefore keeps the
        // earlier pins.
        context.dataStore.edit { prefs ->
            val currentSet: Set<String> = prefs[Keys.PINNED_CONTACTS_SET] ?: sharedPrefs.getStringSet("pinned_contacts_set", emptySet()) ?: emptySet()
            // Stored sets are read as values; the copy is changed and then written back as a new
            // set.
            val mutableSet = currentSet.toMutableSet()

            // Find any existing matching pinned entry using robust comparison
            val matchingEntries = mutableSet.filter { existing ->
                existing == normalizedPhone ||
                existing == cleanPhone ||
                existing == phone.trim() ||
                PhoneNumberNormalizer.normalize(existing) == normalizedPhone ||
                PhoneNumberNormalizer.isSameNumber(existing, phone)
            }

            if (matchingEntries.isNotEmpty()) {
                // Unpin the contact(s)
                mutableSet.removeAll(matchingEntries)
                isUnpinning = true
            } else {
                // Pin the contact
                mutableSet.add(normalizedPhone.ifBlank { cleanPhone })
                // Stores the normalized form when there is one, otherwise the digit-only form.
                isUnpinning = false
            }

            // Clean up / migrate any malformed or raw formatted values inside the set to ensure it only holds normalized or valid values
            val cleanedSet = mutableSet.mapNotNull { item ->
                val normalized = PhoneNumberNormalizer.normalize(item)
                // Re-normalizes every entry, not only the new one, so raw entries left from
                // earlier writes are rewritten in normalized form. An entry whose normalized form
                // is blank is kept trimmed, and a fully blank entry is dropped. Raw entries that
                // normalize to the same value merge into one through toSet.
                if (normalized.isNotBlank()) normalized else item.trim().takeIf { it.isNotBlank() }
            }.toSet()

            // Update both Preferences DataStore and standard SharedPreferences for full sync
            prefs[Keys.PINNED_CONTACTS_SET] = cleanedSet
            // Marks the pinned set as edited by the user, in this store and in the
            // SharedPreferences write below.
            prefs[Keys.PINNED_CONTACTS_MODIFIED_BY_USER] = true
            // This write runs inside the DataStore transaction, so SharedPreferences gets exactly
            // the set being committed. apply() queues the disk write without blocking the edit.
            sharedPrefs.edit()
                .putStringSet("pinned_contacts_set", cleanedSet)
                .putBoolean("pinned_contacts_modified_by_user", true)
                .apply()
        }

        // Runs only after edit returns, so an edit that throws leaves no audit entry. The entity
        // id is always the identity used for pinning, even when the removed entries were stored in
        // another form.
        ActionAuditTrailManager.logEvent(
            context = context,
            actionType = if (isUnpinning) AuditActionType.UNPIN_CONTACT else AuditActionType.PIN_CONTACT,
            targetEntityType = "CONTACT_PIN",
            targetEntityId = normalizedPhone.ifBlank { cleanPhone },
            message = if (isUnpinning) "Unpinned contact" else "Pinned contact to top"
        )
    }

    /**
     * Removes matching entries and never adds one, so calling it for a number that is not pinned
     * leaves the sets unchanged.
     */
    suspend fun removePinContact(phone: String) {
        val normalizedPhone = PhoneNumberNormalizer.normalize(phone)
        val cleanPhone = phone.replace(Regex("[^0-9+]"), "").trim()

        context.dataStore.edit { prefs ->
            val currentSet: Set<String> = prefs[Keys.PINNED_CONTACTS_SET] ?: emptySet()
            // Uses the same match rules as togglePinContact, inverted to keep only non-matching
            // entries. Remaining entries are not re-normalized, and a missing DataStore set counts
            // as empty instead of being read from SharedPreferences.
            val updatedSet = currentSet.filter { existing ->
                existing != normalizedPhone &&
                existing != cleanPhone &&
                existing != phone.trim() &&
                PhoneNumberNormalizer.normalize(existing) != normalizedPhone &&
                !PhoneNumberNormalizer.isSameNumber(existing, phone)
            }.toSet()
            prefs[Keys.PINNED_CONTACTS_SET] = updatedSet
        }

        // Filters the SharedPreferences set on its own, using isSameNumber alone, and writes it
        // after the DataStore edit has completed. The pinned_contacts_modified_by_user flag is not
        // touched here.
        sharedPrefs.edit()
            .putStringSet("pinned_contacts_set", (sharedPrefs.getStringSet("pinned_contacts_set", emptySet()) ?: emptySet()).filter { existing ->
                !PhoneNumberNormalizer.isSameNumber(existing, phone)
            }.toSet())
            .apply()
    }

    // --- Encrypted SharedPreferences for mail credentials ---
    private val secureMailPrefs by lazy {
        // Opened only on first access, using the application context instead of the context passed
        // in.
        SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, "whocaller_mail_credentials")
    }
}
