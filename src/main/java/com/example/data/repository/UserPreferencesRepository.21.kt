/*
 * Defines a repository for user settings backed by Jetpack DataStore Preferences, plus a
 * process-wide instance of it. Callers get the instance through shared, which builds it once
 * around the application context. The private Keys object pairs each stored setting with its value
 * type and its storage name. BusinessOrgProfile is a standalone value holder whose defaults
 * describe a company that has not been filled in yet.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

class UserPreferencesRepository(private val context: Context) {

    companion object {
        /**
         * Volatile makes a finished instance written by one thread visible to others, so the
         * unlocked first read in shared never sees a stale null after creation.
         */
        @Volatile
        private var sharedInstance: UserPreferencesRepository? = null

        // Lazily creates one repository per process, bound to the application context.
        fun shared(context: Context): UserPreferencesRepository {
            // The first null check skips the lock once the instance exists; the second check
            // inside the lock stops two threads that both saw null from each building an instance.
            // Only the first caller's context matters, because later calls return the stored
            // instance and ignore their argument.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: run {
                    // Passing applicationContext rather than the given context keeps this
                    // long-lived instance from holding an Activity or other short-lived context.
                    val instance = UserPreferencesRepository(context.applicationContext)
                    sharedInstance = instance
                    instance
                }
            }
        }
    }

    /**
     * Constructing it with no arguments gives empty strings for every text field except industry
     * and workingHours, and employeeCount 1. As a data class, two profiles with the same field
     * values compare equal, and copy can change one field while keeping the rest.
     */
    data class BusinessOrgProfile(
        val orgCode: String = "",
        val companyName: String = "",
        val ownerName: String = "",
        val ownerPhone: String = "",
        val ownerEmail: String = "",
        val industry: String = "Enterprise",
        val address: String = "",
        val website: String = "",
        val taxId: String = "",
        val employeeCount: Int = 1,
        val workingHours: String = "Mon - Sat: 9:00 AM - 7:00 PM"
    )

    /**
     * Each key pairs a value type with the string name DataStore stores it under. That string, not
     * the Kotlin property name, is what persists, so changing it leaves any value saved under the
     * old name unread. Reading a key that was never written gives null from the preferences map,
     * so every default is decided by whoever reads it.
     */
    private object Keys {
        val AUTO_BLOCK_ENABLED = booleanPreferencesKey("auto_block_enabled")
        val AUTO_LOUDSPEAKER_ENABLED = booleanPreferencesKey("auto_loudspeaker_enabled")
        val SPAM_PROTECTION_LEVEL = stringPreferencesKey("spam_protection_level")
        val BLOCK_INTERNATIONAL_CALLS = booleanPreferencesKey("block_international_calls")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        /**
         * The stored name is "theme_mode_base", which is ordered differently from the property
         * name, so searches by storage name must use this string.
         */
        val THEME_BASE_MODE = stringPreferencesKey("theme_mode_base")
        val CUSTOM_PRIMARY_COLOR_HEX = stringPreferencesKey("custom_primary_color_hex")
        val CUSTOM_SECONDARY_COLOR_HEX = stringPreferencesKey("custom_secondary_color_hex")
        /**
         * This set key and the String key LEGACY_BLOCKED_NAME_PATTERNS use different names, so
         * both entries can exist in storage at the same time.
         */
        val BLOCKED_NAME_PATTERNS_SET = stringSetPreferencesKey("blocked_name_patterns_set")
        val BLOCKED_PREFIXES_SET = stringSetPreferencesKey("blocked_prefixes_set")
        val LEGACY_BLOCKED_NAME_PATTERNS = stringPreferencesKey("blocked_name_patterns")
        val CUSTOM_TAGS_SET = stringSetPreferencesKey("custom_tags_set")
        /**
         * Holds an Int; nothing here limits its range or checks its sign.
         */
        val LOG_VERIFICATION_WINDOW_SECONDS = intPreferencesKey("log_verification_window_seconds")
        /**
         * The ringtone entries are plain Strings; nothing here parses or validates them as URIs.
         */
        val CALLER_RINGTONE_URI = stringPreferencesKey("caller_ringtone_uri")
        val SMS_RINGTONE_URI = stringPreferencesKey("sms_ringtone_uri")
        val NOTIFICATION_RINGTONE_URI = stringPreferencesKey("notification_ringtone_uri")
        val ALARM_RINGTONE_URI = stringPreferencesKey("alarm_ringtone_uri")
        
        val SHOW_WHEN_LOCKED_ENABLED = booleanPreferencesKey("show_when_locked_enabled")
        val USER_PROFILE_NAME = stringPreferencesKey("user_profile_name")
        val USER_PROFILE_PHONE = stringPreferencesKey("user_profile_phone")
        val USER_PROFILE_COUNTRY_CODE = stringPreferencesKey("user_profile_country_code")
        val USER_PROFILE_COUNTRY_ISO = stringPreferencesKey("user_profile_country_iso")
        val USER_PROFILE_EMAIL = stringPreferencesKey("user_profile_email")
        /**
         * This lock flag is a separate boolean from the email string, so writing one does not
         * change the other.
         */
        val USER_EMAIL_LOCKED = booleanPreferencesKey("user_email_locked")
        val USER_PROFILE_BIO = stringPreferencesKey("user_profile_bio")
        val USER_PROFILE_AVATAR = stringPreferencesKey("user_profile_avatar")
        val USER_PROFILE_BUSINESS = stringPreferencesKey("user_profile_business")

        // Extended user profile preferences fields
        val USER_PROFILE_LINKS_JSON = stringPreferencesKey("user_profile_links_json")
        val USER_PROFILE_HANDLE = stringPreferencesKey("user_profile_handle")
        val USER_PROFILE_PHOTO_URL = stringPreferencesKey("user_profile_photo_url")
        val USER_PROFILE_COVER_PHOTO_URL = stringPreferencesKey("user_profile_cover_photo_url")
        /**
         * Stored as a single String, so any structure inside it has to be encoded and parsed by
         * the code that writes and reads it.
         */
        val USER_PROFILE_GALLERY_JSON = stringPreferencesKey("user_profile_gallery_json")
        val USER_PROFILE_IS_PUBLISHED = booleanPreferencesKey("user_profile_is_published")

        // Marketplace provider preferences fields
        val MARKETPLACE_PROVIDER_ENABLED = booleanPreferencesKey("marketplace_provider_enabled")
        val MARKETPLACE_PROVIDER_SKILLS = stringPreferencesKey("marketplace_provider_skills")
        /**
         * Uses a Double key, so values keep their fractional part.
         */
        val MARKETPLACE_PROVIDER_RADIUS_KM = doublePreferencesKey("marketplace_provider_radius_km")

        /**
         * Uses a Long key, which fits wider values than the Int keys nearby.
         */
        val USER_PROFILE_SLUG_LAST_CHANGED_AT = longPreferencesKey("user_profile_slug_last_changed_at")
        val USER_PROFILE_CARRIER = stringPreferencesKey("user_profile_carrier")
        /**
         * The count and year are two independent Int keys, and nothing here keeps them consistent;
         * any rule tying the count to a year has to be enforced by the writers.
         */
        val USER_PROFILE_CARRIER_CHANGE_COUNT = intPreferencesKey("user_profile_carrier_change_count")
        val USER_PROFILE_CARRIER_CHANGE_YEAR = intPreferencesKey("user_profile_carrier_change_year")
        val DEFAULT_CALLING_SIM = stringPreferencesKey("default_calling_sim")
        val AUTO_SAVE_BUSINESS_LOGS_ENABLED = booleanPreferencesKey("auto_save_business_logs_enabled")
        /**
         * The stored name is "auto_save_call_log_numbers" with no "_enabled" suffix, unlike the
         * property name; lookups follow the string.
         */
        val AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED = booleanPreferencesKey("auto_save_call_log_numbers")
        val BUSINESS_CLIENT_ID_PATTERN = stringPreferencesKey("business_client_id_pattern")
        val AUTO_BACKUP_PROFILE_ENABLED = booleanPreferencesKey("auto_backup_profile_enabled")
        val AUTO_BACKUP_CONTACTS_ENABLED = booleanPreferencesKey("auto_backup_contacts_enabled")
        val CONTACTS_BACKUP_CONSENT_GRANTED = booleanPreferencesKey("contacts_backup_consent_granted")
        val CONTACTS_BACKUP_CONSENT_SCOPE = stringPreferencesKey("contacts_backup_consent_scope")
        val CALL_BACKUP_SYNC_ENABLED = booleanPreferencesKey("call_backup_sync_enabled")
        val BUSINESS_MODE_ENABLED = booleanPreferencesKey("business_mode_enabled")
        val SHOW_RATINGS_AND_REVIEWS_COUNT = booleanPreferencesKey("show_ratings_and_reviews_count")

        // Staff Pairing Keys
        val IS_STAFF_DEVICE_MODE = booleanPreferencesKey("is_staff_device_mode")
        /**
         * Each staff pairing field is its own key, so a partial write can leave some fields set
         * and others missing.
         */
        val STAFF_PAIRING_CODE = stringPreferencesKey("staff_pairing_code")
        val STAFF_DEVICE_ID = stringPreferencesKey("staff_device_id")
        val STAFF_NAME = stringPreferencesKey("staff_name")
        val STAFF_PHONE = stringPreferencesKey("staff_phone")
        val STAFF_ROLE = stringPreferencesKey("staff_role")
        val STAFF_DEPARTMENT = stringPreferencesKey("staff_department")
        /**
         * Verification status, slot and carrier are three separate keys, with Boolean, Int and
         * String types.
         */
        val IS_SIM_VERIFIED = booleanPreferencesKey("is_sim_verified")
        val SIM_VERIFIED_SLOT = intPreferencesKey("sim_verified_slot")
        val SIM_VERIFIED_CARRIER = stringPreferencesKey("sim_verified_carrier")
        val STAFF_PARENT_COMPANY = stringPreferencesKey("staff_parent_company")
        val STAFF_PARENT_PHONE = stringPreferencesKey("staff_parent_phone")

        /**
         * As a string set, the stored pins keep no order and collapse duplicates, so any order
         * shown to the user has to come from somewhere else.
         */
        val PINNED_CONTACTS_SET = stringSetPreferencesKey("pinned_contacts_set")
        val PINNED_CONTACTS_ENABLED = booleanPreferencesKey("pinned_contacts_enabled")
        val PINNED_CONTACTS_MODIFIED_BY_USER = booleanPreferencesKey("pinned_contacts_modified_by_user")
        val VENOM_AI_MASTER_ENABLED = booleanPreferencesKey("venom_ai_master_enabled")

        val SPIDEY_AI_ENABLED = booleanPreferencesKey("spidey_ai_enabled")
        val SPIDEY_AI_CHOICE_MADE = booleanPreferencesKey("spidey_ai_choice_made")
        /**
         * Each AI feature below has its own enabled, choice-made and default-settled flags, so
         * changing one feature never touches another feature's flags.
         */
        val SPIDEY_AI_DEFAULT_SETTLED = booleanPreferencesKey("spidey_ai_default_settled")

        val TRON_AI_ENABLED = booleanPreferencesKey("tron_ai_enabled")
        val TRON_AI_CHOICE_MADE = booleanPreferencesKey("tron_ai_choice_made")
        val TRON_AI_DEFAULT_SETTLED = booleanPreferencesKey("tron_ai_default_settled")
        val MULTI_TAG_CONSENT_GRANTED = booleanPreferencesKey("multi_tag_consent_granted")
        val EXPANDED_PINS_CONSENT_GRANTED = booleanPreferencesKey("expanded_pins_consent_granted")
        val VOICE_CALLER_ANNOUNCEMENT_ENABLED =
            booleanPreferencesKey("voice_caller_announcement_enabled")
        val CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED =
            booleanPreferencesKey("cloud_tags_favorites_premium_enabled")
        // One-time migration markers for default-on settings.
        val CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1 =
            booleanPreferencesKey("cloud_tags_default_on_migrated_v1")
        /**
         * Each migration marker is a separate boolean, so one migration can be recorded without
         * the others.
         */
        val CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1 =
            booleanPreferencesKey("cloud_lookup_default_on_migrated_v1")
        val CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1 =
            booleanPreferencesKey("contact_tags_default_on_migrated_v1")
        
        // Reusable Tags (Separated Categories)
        val PERSONAL_CUSTOM_TAGS_SET = stringSetPreferencesKey("personal_custom_tags_set")
        /**
         * This set and PERSONAL_CUSTOM_TAGS_SET are stored apart from each other and from
         * CUSTOM_TAGS_SET, so writing one of them leaves the other two unchanged.
         */
        val BUSINESS_CUSTOM_TAGS_SET = stringSetPreferencesKey("business_custom_tags_set")
        
        val DEFAULT_TAB_BUSINESS_ENABLED = booleanPreferencesKey("default_tab_business_enabled")
        
        // Display toggles
        val SHOW_WHATSAPP_ACTIONS_ENABLED = booleanPreferencesKey("show_whatsapp_actions_enabled")
        val SHOW_CONTACT_TAGS_ENABLED = booleanPreferencesKey("show_contact_tags_enabled")
        val SHOW_CLOUD_LOOKUP_ENABLED = booleanPreferencesKey("show_cloud_lookup_enabled")
        val SHOW_QUICK_ACTIONS_ENABLED = booleanPreferencesKey("show_quick_actions_enabled")
    }

}
