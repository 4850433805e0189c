/*
 * Keeps user settings as preference keys in context.dataStore and exposes each one as a Flow that
 * falls back to a fixed default when the key is unset. Most setters first write the same value
 * under a matching literal key to the store returned by getSharedPrefs(), then suspend on a
 * dataStore edit. The ...Sync getters read only that shared-prefs copy, so they see a value only
 * if its setter wrote there. The carrier setter instead enforces a per-calendar-year change limit
 * inside a single dataStore edit.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Calendar
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class UserPreferencesRepository @Inject constructor(
    private val context: Context
) {
    /**
     * Each key's string name is repeated as a literal in the shared-prefs half of its setter and
     * in its Sync getter. Renaming only one side makes the two stores hold the value under
     * different names.
     */
    companion object {
        private val MARKETPLACE_PROVIDER_SKILLS = stringPreferencesKey("marketplace_provider_skills")
        private val MARKETPLACE_SERVICE_RADIUS_KM = doublePreferencesKey("marketplace_service_radius_km")

        private val USER_PROFILE_SLUG_LAST_CHANGED_AT = longPreferencesKey("user_profile_slug_last_changed_at")
        private val USER_PROFILE_CARRIER = stringPreferencesKey("user_profile_carrier")
        private val USER_PROFILE_CARRIER_CHANGE_YEAR = intPreferencesKey("user_profile_carrier_change_year")
        private val USER_PROFILE_CARRIER_CHANGE_COUNT = intPreferencesKey("user_profile_carrier_change_count")
        private val DEFAULT_CALLING_SIM = stringPreferencesKey("default_calling_sim")
        private val AUTO_SAVE_BUSINESS_LOGS_ENABLED = booleanPreferencesKey("auto_save_business_logs_enabled")
        private val AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED = booleanPreferencesKey("auto_save_call_log_numbers")
        private val BUSINESS_CLIENT_ID_PATTERN = stringPreferencesKey("business_client_id_pattern")
        
        private val AUTO_BACKUP_PROFILE_ENABLED = booleanPreferencesKey("auto_backup_profile_enabled")
        private val AUTO_BACKUP_CONTACTS_ENABLED = booleanPreferencesKey("auto_backup_contacts_enabled")
    }

    /**
     * Reads only shared prefs, and no setter here writes this key. It returns false unless other
     * code has stored it.
     */
    fun isMarketplaceProviderEnabledSync(): Boolean { return getSharedPrefs().getBoolean("marketplace_provider_enabled", false) }

    val marketplaceProviderSkills: Flow<String> = context.dataStore.data.map { it[MARKETPLACE_PROVIDER_SKILLS] ?: "" }
    /**
     * The shared-prefs write is applied before the dataStore edit suspends.
     * getMarketplaceProviderSkillsSync therefore sees the new value even while the edit is still
     * pending.
     */
    suspend fun setMarketplaceProviderSkills(skills: String) { getSharedPrefs().edit().putString("marketplace_provider_skills", skills).apply(); context.dataStore.edit { it[MARKETPLACE_PROVIDER_SKILLS] = skills } }
    fun getMarketplaceProviderSkillsSync(): String { return getSharedPrefs().getString("marketplace_provider_skills", "") ?: "" }

    val marketplaceServiceRadiusKm: Flow<Double> = context.dataStore.data.map { it[MARKETPLACE_SERVICE_RADIUS_KM] ?: 10.0 }
    /**
     * Unlike most setters, this one writes only to dataStore. The flow falls back to 10.0 km when
     * the key was never set.
     */
    suspend fun setMarketplaceServiceRadiusKm(radius: Double) { context.dataStore.edit { it[MARKETPLACE_SERVICE_RADIUS_KM] = radius } }

    // Profile Feature
    val userProfileSlugLastChangedAt: Flow<Long> = context.dataStore.data.map { it[USER_PROFILE_SLUG_LAST_CHANGED_AT] ?: 0L }
    suspend fun setUserProfileSlugLastChangedAt(timestamp: Long) { getSharedPrefs().edit().putLong("user_profile_slug_last_changed_at", timestamp).apply(); context.dataStore.edit { it[USER_PROFILE_SLUG_LAST_CHANGED_AT] = timestamp } }

    val userProfileCarrier: Flow<String> = context.dataStore.data.map { it[USER_PROFILE_CARRIER] ?: "" }
    val userProfileCarrierChangeCount: Flow<Int> = context.dataStore.data.map { it[USER_PROFILE_CARRIER_CHANGE_COUNT] ?: 0 }
    /**
     * Allows at most two carrier changes per calendar year and returns whether this call was
     * accepted. The year, count and carrier are read and written in one edit, so they change
     * together.
     */
    suspend fun setUserProfileCarrier(carrier: String): Boolean {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Set inside the edit lambda and read only after edit returns.
        var allowed = false
        context.dataStore.edit { prefs ->
            val storedYear = prefs[USER_PROFILE_CARRIER_CHANGE_YEAR] ?: 0
            val currentCount = prefs[USER_PROFILE_CARRIER_CHANGE_COUNT] ?: 0
            // An unset year reads as 0, so the first call ever takes this branch. A year change
            // resets the count to 1, counting this change.
            if (storedYear != currentYear) {
                prefs[USER_PROFILE_CARRIER_CHANGE_YEAR] = currentYear
                prefs[USER_PROFILE_CARRIER_CHANGE_COUNT] = 1
                prefs[USER_PROFILE_CARRIER] = carrier
                allowed = true
            } else {
                // Within one year, the first call stores count 1 and the second call sees 1 and
                // stores 2. A third call sees 2, so nothing is written and it returns false.
                if (currentCount < 2) {
                    prefs[USER_PROFILE_CARRIER_CHANGE_COUNT] = currentCount + 1
                    prefs[USER_PROFILE_CARRIER] = carrier
                    allowed = true
                }
            }
        }
        return allowed
    }

    // Calling Feature
    val defaultCallingSim: Flow<String> = context.dataStore.data.map { it[DEFAULT_CALLING_SIM] ?: "Always Ask" }
    suspend fun setDefaultCallingSim(simChoice: String) { getSharedPrefs().edit().putString("default_calling_sim", simChoice).apply(); context.dataStore.edit { it[DEFAULT_CALLING_SIM] = simChoice } }

    /**
     * Unlike the other flags, this one defaults to true. It has no Sync getter, so its
     * shared-prefs copy is written but never read here.
     */
    val autoSaveBusinessLogsEnabled: Flow<Boolean> = context.dataStore.data.map { it[AUTO_SAVE_BUSINESS_LOGS_ENABLED] ?: true }
    suspend fun setAutoSaveBusinessLogsEnabled(enabled: Boolean) { getSharedPrefs().edit().putBoolean("auto_save_business_logs_enabled", enabled).apply(); context.dataStore.edit { it[AUTO_SAVE_BUSINESS_LOGS_ENABLED] = enabled } }

    val autoSaveCallLogNumbersEnabled: Flow<Boolean> = context.dataStore.data.map { it[AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED] ?: false }
    suspend fun setAutoSaveCallLogNumbersEnabled(enabled: Boolean) { getSharedPrefs().edit().putBoolean("auto_save_call_log_numbers", enabled).apply(); context.dataStore.edit { it[AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED] = enabled } }

    /**
     * Shares its default of false with the flow, so both readers agree when the flag was never
     * set.
     */
    fun isAutoSaveCallLogNumbersEnabledSync(): Boolean { return getSharedPrefs().getBoolean("auto_save_call_log_numbers", false) }

    /**
     * Returned as-is when no pattern is stored. Nothing in this class checks or expands its
     * placeholders.
     */
    val businessClientIdPattern: Flow<String> = context.dataStore.data.map { it[BUSINESS_CLIENT_ID_PATTERN] ?: "BIZ-{DDMMYY}-{SEQ}" }
    suspend fun setBusinessClientIdPattern(pattern: String) { getSharedPrefs().edit().putString("business_client_id_pattern", pattern).apply(); context.dataStore.edit { it[BUSINESS_CLIENT_ID_PATTERN] = pattern } }

    val autoBackupProfileEnabled: Flow<Boolean> = context.dataStore.data.map { it[AUTO_BACKUP_PROFILE_ENABLED] ?: false }
    suspend fun setAutoBackupProfileEnabled(enabled: Boolean) { getSharedPrefs().edit().putBoolean("auto_backup_profile_enabled", enabled).apply(); context.dataStore.edit { it[AUTO_BACKUP_PROFILE_ENABLED] = enabled } }

    val autoBackupContactsEnabled: Flow<Boolean> = context.dataStore.data.map { it[AUTO_BACKUP_CONTACTS_ENABLED] ?: false }
    suspend fun setAutoBackupContactsEnabled(enabled: Boolean) { getSharedPrefs().edit().putBoolean("auto_backup_contacts_enabled", enabled).apply(); context.dataStore.edit { it[AUTO_BACKUP_CONTACTS_ENABLED] = enabled } }

    /**
     * Like the other Sync getters, it reads only the value the setter put into shared prefs.
     */
    fun isAutoBackupContactsEnabledSync(): Boolean { return getSharedPrefs().getBoolean("auto_backup_contacts_enabled", false) }
}
