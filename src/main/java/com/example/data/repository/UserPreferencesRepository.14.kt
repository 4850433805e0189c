/*
 * Stores app settings for SIM verification, voice caller announcements, staff device sessions and
 * the business role. Each value is kept in two places: the SharedPreferences returned by
 * getSharedPrefs() and the DataStore. The Flow properties read from the DataStore, so observers
 * get the stored value or a default, and again after each edit. The Sync methods read
 * SharedPreferences directly so they can be called without a coroutine. Every setter writes
 * SharedPreferences before the DataStore, and the business role is normalized to STAFF or OWNER
 * both when it is stored and when it is read.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// SIM verification, voice caller announcement, staff device mode and business role settings.
// Each setter writes to the shared preferences first and then mirrors the value into the DataStore.
class UserPreferencesRepository(private val context: Context) {
    /**
     * Each key name matches the string key that the setters use for the same value in
     * SharedPreferences.
     */
    private object PreferencesKeys {
        val IS_SIM_VERIFIED = booleanPreferencesKey("is_sim_verified")
        val SIM_VERIFIED_SLOT = intPreferencesKey("sim_verified_slot")
        val SIM_VERIFIED_CARRIER = stringPreferencesKey("sim_verified_carrier")
        val VOICE_CALLER_ANNOUNCEMENT_ENABLED = booleanPreferencesKey("voice_caller_announcement_enabled")
        val IS_STAFF_DEVICE_MODE = booleanPreferencesKey("is_staff_device_mode")
        val STAFF_PAIRING_CODE = stringPreferencesKey("staff_pairing_code")
        val STAFF_DEVICE_ID = stringPreferencesKey("staff_device_id")
        val STAFF_NAME = stringPreferencesKey("staff_name")
        val STAFF_PHONE = stringPreferencesKey("staff_phone")
        val STAFF_ROLE = stringPreferencesKey("staff_role")
        val STAFF_DEPARTMENT = stringPreferencesKey("staff_department")
        val STAFF_PARENT_COMPANY_NAME = stringPreferencesKey("staff_parent_company_name")
        val STAFF_PARENT_PHONE = stringPreferencesKey("staff_parent_phone")
        val BUSINESS_ORGANIZATION_TYPE = stringPreferencesKey("business_organization_type")
        val BUSINESS_ORG_ROLE = stringPreferencesKey("business_org_role")
        val BUSINESS_ROLE_LOCKED = booleanPreferencesKey("business_role_locked")
    }

    /**
     * A slot of -1 means none has been saved yet.
     */
    val simVerifiedSlot: Flow<Int> = context.dataStore.data.map {
        it[PreferencesKeys.SIM_VERIFIED_SLOT] ?: -1
    }

    val simVerifiedCarrier: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.SIM_VERIFIED_CARRIER] ?: ""
    }

    /**
     * Defaults to true, the same default used by isVoiceCallerAnnouncementEnabledSync.
     */
    val voiceCallerAnnouncementEnabled: Flow<Boolean> = context.dataStore.data.map {
        it[PreferencesKeys.VOICE_CALLER_ANNOUNCEMENT_ENABLED] ?: true
    }

    val isStaffDeviceMode: Flow<Boolean> = context.dataStore.data.map {
        it[PreferencesKeys.IS_STAFF_DEVICE_MODE] ?: false
    }

    val staffPairingCode: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_PAIRING_CODE] ?: ""
    }

    val staffDeviceId: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_DEVICE_ID] ?: ""
    }

    val staffName: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_NAME] ?: ""
    }

    val staffPhone: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_PHONE] ?: ""
    }

    val staffRole: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_ROLE] ?: ""
    }

    val staffDepartment: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_DEPARTMENT] ?: ""
    }

    val staffParentCompanyName: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_PARENT_COMPANY_NAME] ?: ""
    }

    val staffParentPhone: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.STAFF_PARENT_PHONE] ?: ""
    }

    /**
     * Emits "ORG" on every DataStore change and ignores any stored organization type.
     */
    val businessOrganizationType: Flow<String> = context.dataStore.data.map {
        "ORG"
    }

    /**
     * A missing or blank value becomes "OWNER"; any other stored text is passed through unchanged.
     * Because setBusinessOrgRole only writes "STAFF" or "OWNER", those are the usual results.
     */
    val businessOrgRole: Flow<String> = context.dataStore.data.map {
        it[PreferencesKeys.BUSINESS_ORG_ROLE].orEmpty().ifBlank { "OWNER" }
    }

    val isBusinessRoleLocked: Flow<Boolean> = context.dataStore.data.map {
        it[PreferencesKeys.BUSINESS_ROLE_LOCKED] ?: false
    }

    suspend fun setSimVerified(verified: Boolean) {
        // SharedPreferences apply() updates the in-memory copy at once, so Sync readers see the
        // new value before the suspending DataStore edit finishes. If the DataStore edit throws,
        // the SharedPreferences value has already changed.
        getSharedPrefs().edit().putBoolean("is_sim_verified", verified).apply()
        context.dataStore.edit { it[PreferencesKeys.IS_SIM_VERIFIED] = verified }
    }

    suspend fun setSimVerifiedSlot(slot: Int) {
        getSharedPrefs().edit().putInt("sim_verified_slot", slot).apply()
        context.dataStore.edit { it[PreferencesKeys.SIM_VERIFIED_SLOT] = slot }
    }

    suspend fun setSimVerifiedCarrier(carrier: String) {
        getSharedPrefs().edit().putString("sim_verified_carrier", carrier).apply()
        context.dataStore.edit { it[PreferencesKeys.SIM_VERIFIED_CARRIER] = carrier }
    }

    suspend fun setVoiceCallerAnnouncementEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("voice_caller_announcement_enabled", enabled).apply()
        context.dataStore.edit { it[PreferencesKeys.VOICE_CALLER_ANNOUNCEMENT_ENABLED] = enabled }
    }

    /**
     * Reads from SharedPreferences rather than the DataStore, so it reflects a setter's first
     * write even while the DataStore edit is still pending.
     */
    fun isVoiceCallerAnnouncementEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("voice_caller_announcement_enabled", true)
    }

    suspend fun setIsStaffDeviceMode(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("is_staff_device_mode", enabled).apply()
        context.dataStore.edit { it[PreferencesKeys.IS_STAFF_DEVICE_MODE] = enabled }
    }

    fun getBusinessOrganizationTypeSync(): String = "ORG"

    // The organization type is always stored as "ORG", whatever is passed in.
    suspend fun setBusinessOrganizationType(type: String) {
        getSharedPrefs().edit().putString("business_organization_type", "ORG").apply()
        context.dataStore.edit { it[PreferencesKeys.BUSINESS_ORGANIZATION_TYPE] = "ORG" }
    }

    /**
     * Matching ignores case, and only the two staff words count as staff. For example, "employee"
     * gives "STAFF", while "Manager", an empty string or a missing key give "OWNER".
     */
    fun getBusinessOrgRoleSync(): String {
        val role = getSharedPrefs().getString("business_org_role", "OWNER").orEmpty()
        return if (role.equals("STAFF", ignoreCase = true) || role.equals("EMPLOYEE", ignoreCase = true)) "STAFF" else "OWNER"
    }

    fun isBusinessRoleLockedSync(): Boolean {
        return getSharedPrefs().getBoolean("business_role_locked", false)
    }

    suspend fun setBusinessRoleLocked(locked: Boolean) {
        getSharedPrefs().edit().putBoolean("business_role_locked", locked).apply()
        context.dataStore.edit { it[PreferencesKeys.BUSINESS_ROLE_LOCKED] = locked }
    }

    /**
     * Returns true when either check passes. For example, with staff mode false and a stored role
     * of "Employee", the result is true. With staff mode false and no role stored, the default
     * "OWNER" gives false.
     */
    fun isStaffAccessSync(): Boolean {
        val isStaffMode = getSharedPrefs().getBoolean("is_staff_device_mode", false)
        val syncRole = getSharedPrefs().getString("business_org_role", "OWNER").orEmpty()
        return isStaffMode || syncRole.equals("STAFF", ignoreCase = true) || syncRole.equals("EMPLOYEE", ignoreCase = true)
    }

    suspend fun setBusinessOrgRole(role: String) {
        // Uses the same mapping as getBusinessOrgRoleSync, so the stored value is always "STAFF"
        // or "OWNER". For example, "staff" becomes "STAFF" and "admin" becomes "OWNER".
        val cleanedRole = if (role.equals("STAFF", ignoreCase = true) || role.equals("EMPLOYEE", ignoreCase = true)) "STAFF" else "OWNER"
        // A single SharedPreferences edit writes the role, the fixed "ORG" type and a locked flag
        // together. After this call, isBusinessRoleLockedSync returns true.
        getSharedPrefs().edit()
            .putString("business_org_role", cleanedRole)
            .putString("business_organization_type", "ORG")
            .putBoolean("business_role_locked", true)
            .apply()
        // Only the role reaches the DataStore in this call, so the isBusinessRoleLocked flow is
        // not changed by it.
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.BUSINESS_ORG_ROLE] = cleanedRole
        }
    }

    /**
     * Turns on staff device mode and records every session field exactly as passed, with no
     * trimming or role mapping.
     */
    suspend fun saveStaffDeviceSession(
        pairingCode: String,
        deviceId: String,
        name: String,
        phone: String,
        role: String,
        department: String,
        parentCompany: String,
        parentPhone: String
    ) {
        // All fields go into one SharedPreferences edit, so a Sync reader never sees staff mode
        // turned on without the session fields that go with it.
        getSharedPrefs().edit()
            .putBoolean("is_staff_device_mode", true)
            .putString("staff_pairing_code", pairingCode)
            .putString("staff_device_id", deviceId)
            .putString("staff_name", name)
            .putString("staff_phone", phone)
            .putString("staff_role", role)
            .putString("staff_department", department)
            .putString("staff_parent_company", parentCompany)
            .putString("staff_parent_phone", parentPhone)
            .apply()
        // A single DataStore edit applies all the fields atomically, so each Flow emits the new
        // session values from the same snapshot.
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.IS_STAFF_DEVICE_MODE] = true
            prefs[PreferencesKeys.STAFF_PAIRING_CODE] = pairingCode
            prefs[PreferencesKeys.STAFF_DEVICE_ID] = deviceId
            prefs[PreferencesKeys.STAFF_NAME] = name
            prefs[PreferencesKeys.STAFF_PHONE] = phone
            prefs[PreferencesKeys.STAFF_ROLE] = role
            prefs[PreferencesKeys.STAFF_DEPARTMENT] = department
            prefs[PreferencesKeys.STAFF_PARENT_COMPANY_NAME] = parentCompany
            prefs[PreferencesKeys.STAFF_PARENT_PHONE] = parentPhone
        }
    }
}
