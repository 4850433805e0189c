/*
 * Stores on/off user preferences as Boolean flags, writing each one to both SharedPreferences and
 * a Preferences DataStore. Flows give observers the DataStore values, while the Sync readers
 * return the SharedPreferences copy for callers that cannot suspend. Every setter writes
 * SharedPreferences before the DataStore, so the Sync readers see a change before the DataStore
 * edit finishes. Most flows fall back to the SharedPreferences value when the DataStore has no
 * key, so the two paths agree on values that were only ever written to SharedPreferences.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each fallback flow reads SharedPreferences inside its map. For example, if the DataStore has no
 * smart alarm key and "smart_alarm_enabled" is stored as true, smartAlarmEnabled emits true; once
 * the setter runs, the DataStore key decides.
 */
class UserPreferencesRepository(private val context: Context) {

    // Per-staff function permissions
    val staffPermGpsRadar: Flow<Boolean> = context.dataStore.data.map { it[STAFF_PERM_GPS_RADAR] ?: false }
    /**
     * The staff permission flows read only the DataStore, so they emit false until their setter
     * has run, whatever SharedPreferences holds.
     */
    val staffPermCallTelemetry: Flow<Boolean> = context.dataStore.data.map { it[STAFF_PERM_CALL_TELEMETRY] ?: false }
    val staffPermVenomScreening: Flow<Boolean> = context.dataStore.data.map { it[STAFF_PERM_VENOM_SCREENING] ?: false }
    // Per-contact file vault
    val contactFilesVaultEnabled: Flow<Boolean> = context.dataStore.data.map { it[CONTACT_FILES_VAULT_ENABLED] ?: getSharedPrefs().getBoolean("contact_files_vault_enabled", true) }

    // Smart alarm
    val smartAlarmEnabled: Flow<Boolean> = context.dataStore.data.map { it[SMART_ALARM_ENABLED] ?: getSharedPrefs().getBoolean("smart_alarm_enabled", false) }

    // Family shield GPS
    val familyShieldGpsEnabled: Flow<Boolean> = context.dataStore.data.map { it[FAMILY_SHIELD_GPS_ENABLED] ?: getSharedPrefs().getBoolean("family_shield_gps_enabled", false) }

    // Business CRM pipeline
    val businessCrmPipelineEnabled: Flow<Boolean> = context.dataStore.data.map { it[BUSINESS_CRM_PIPELINE_ENABLED] ?: getSharedPrefs().getBoolean("business_crm_pipeline_enabled", false) }

    // Weather card
    val weatherCardEnabled: Flow<Boolean> = context.dataStore.data.map { it[WEATHER_CARD_ENABLED] ?: getSharedPrefs().getBoolean("weather_card_enabled", true) }

    // Header action icons collapse
    val headerActionIconsCollapsed: Flow<Boolean> = context.dataStore.data.map { it[HEADER_ACTION_ICONS_COLLAPSED] ?: getSharedPrefs().getBoolean("header_action_icons_collapsed", false) }

    // Header voice search
    val headerVoiceSearchEnabled: Flow<Boolean> = context.dataStore.data.map { it[HEADER_VOICE_SEARCH_ENABLED] ?: getSharedPrefs().getBoolean("header_voice_search_enabled", false) }

    /**
     * apply() updates SharedPreferences in memory at once and writes to disk in the background.
     * The DataStore edit then suspends until its write commits, and the flows emit after that. If
     * the edit throws, SharedPreferences keeps the new value.
     */
    suspend fun setStaffPermLeadExport(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("staff_perm_lead_export", enabled).apply()
        context.dataStore.edit { it[STAFF_PERM_LEAD_EXPORT] = enabled }
    }

    suspend fun setStaffPermGpsRadar(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("staff_perm_gps_radar", enabled).apply()
        context.dataStore.edit { it[STAFF_PERM_GPS_RADAR] = enabled }
    }

    suspend fun setStaffPermCallTelemetry(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("staff_perm_call_telemetry", enabled).apply()
        context.dataStore.edit { it[STAFF_PERM_CALL_TELEMETRY] = enabled }
    }

    suspend fun setStaffPermVenomScreening(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("staff_perm_venom_screening", enabled).apply()
        context.dataStore.edit { it[STAFF_PERM_VENOM_SCREENING] = enabled }
    }

    /**
     * Writes the same SharedPreferences key that isContactFilesVaultEnabledSync and the flow's
     * fallback read.
     */
    suspend fun setContactFilesVaultEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("contact_files_vault_enabled", enabled).apply()
        context.dataStore.edit { it[CONTACT_FILES_VAULT_ENABLED] = enabled }
    }

    /**
     * Defaults to true like the flow's fallback, so both report enabled before any write.
     */
    fun isContactFilesVaultEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("contact_files_vault_enabled", true)
    }

    suspend fun setSmartAlarmEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("smart_alarm_enabled", enabled).apply()
        context.dataStore.edit { it[SMART_ALARM_ENABLED] = enabled }
    }

    suspend fun setFamilyShieldGpsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("family_shield_gps_enabled", enabled).apply()
        context.dataStore.edit { it[FAMILY_SHIELD_GPS_ENABLED] = enabled }
    }

    suspend fun setBusinessCrmPipelineEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("business_crm_pipeline_enabled", enabled).apply()
        context.dataStore.edit { it[BUSINESS_CRM_PIPELINE_ENABLED] = enabled }
    }

    suspend fun setWeatherCardEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("weather_card_enabled", enabled).apply()
        context.dataStore.edit { it[WEATHER_CARD_ENABLED] = enabled }
    }

    /**
     * Uses the same default of true as the weatherCardEnabled fallback.
     */
    fun isWeatherCardEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("weather_card_enabled", true)
    }

    suspend fun setHeaderActionIconsCollapsed(collapsed: Boolean) {
        getSharedPrefs().edit().putBoolean("header_action_icons_collapsed", collapsed).apply()
        context.dataStore.edit { it[HEADER_ACTION_ICONS_COLLAPSED] = collapsed }
    }

    /**
     * Defaults to false, matching the headerActionIconsCollapsed fallback.
     */
    fun isHeaderActionIconsCollapsedSync(): Boolean {
        return getSharedPrefs().getBoolean("header_action_icons_collapsed", false)
    }
}
