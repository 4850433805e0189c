/*
 * Keeps the app's user settings in one process-wide instance and exposes each setting as a Flow.
 * Each Flow is tied to a SharedPreferences key and a default value through the prefsKey,
 * booleanKey, doublePrefsKey and _jsonPrefsKey helpers. Callers get the instance through shared(),
 * which builds it from the application context on first use. Some settings carry a migration
 * lambda that derives their first value from older keys, or a read lambda that prefers another key
 * when it exists. List and map settings pass JSON encode and decode lambdas, while several others
 * keep raw JSON strings that callers parse.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.sync.CloudPusher
import com.example.data.sync.LocalFirstSyncQueue
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.CallerNameRules
import com.example.util.ContactsDisclosureConsent
import com.example.util.PhoneNumberNormalizer
import com.example.util.ProfileLinkItem
import com.example.util.ProfileLinksHelper
import com.example.util.SafeLog
import com.example.util.SecurePreferencesVault
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name. DataStore
 * allows only one active instance per file, so every flow and write here goes through this
 * extension rather than opening the file again.
 */
private val Context.dataStore by preferencesDataStore(name = "user_preferences")

/**
 * Obtain this through shared() rather than the constructor. A second instance would have its own
 * mutex fields, so its favorite-category writes would not be serialised against the first
 * instance's writes.
 */
class UserPreferencesRepository(internal val context: Context) {
    /**
     * The companion holds the single cached repository for the whole process.
     */
    companion object {
        @Volatile
        private var sharedInstance: UserPreferencesRepository? = null

        /**
         * Uses double-checked locking. The first read skips the lock once an instance exists, and
         * the second read inside synchronized stops two racing first callers from each building a
         * repository.
         */
        fun shared(context: Context): UserPreferencesRepository =
            sharedInstance ?: synchronized(this) {
                // Uses applicationContext so the singleton does not keep an Activity alive. Once
                // an instance exists, the context passed by any later caller is ignored.
                sharedInstance ?: UserPreferencesRepository(context.applicationContext).also {
                    // Publishes the instance while still inside the lock, so the re-check at the
                    // top of the lock sees it.
                    sharedInstance = it
                }
            }

        /**
         * Backs personalCustomTags and therefore customTags as well.
         */
        private val CUSTOM_TAGS_KEY = androidx.datastore.preferences.core.stringSetPreferencesKey("custom_contact_tags")

        /**
         * Holds a JSON array string that favoriteCategoriesOrder parses into a list.
         */
        private val FAVORITE_CATEGORIES_ORDER_KEY = androidx.datastore.preferences.core.stringPreferencesKey("favorite_categories_order")

        /**
         * Holds a JSON object string that favoriteCategoryColorsJson returns raw, reporting "{}"
         * when the key is absent.
         */
        private val FAVORITE_CAT_COLORS_KEY = androidx.datastore.preferences.core.stringPreferencesKey("favorite_cat_colors")
        /**
         * Holds a JSON object whose values are string arrays; favoriteCategoryOrders parses it
         * into a map.
         */
        private val FAVORITE_CAT_ORDERS_KEY = androidx.datastore.preferences.core.stringPreferencesKey("favorite_cat_orders")
        private val CUSTOM_TAGS_ORDER_KEY = androidx.datastore.preferences.core.stringPreferencesKey("custom_tags_order")

        /**
         * Second source for notesTemplatesOrder, read only when the templates JSON key is absent.
         */
        private val NOTES_TEMPLATES_ORDER_KEY = androidx.datastore.preferences.core.stringPreferencesKey("notes_templates_order")
        private val NOTES_TEMPLATES_COLORS_KEY = androidx.datastore.preferences.core.stringPreferencesKey("notes_templates_colors")

        private val SHOW_COMMENT_ACTIONS = androidx.datastore.preferences.core.booleanPreferencesKey("show_comment_actions")

        private val SHOW_FILES_VAULT_ACTIONS = androidx.datastore.preferences.core.booleanPreferencesKey("show_files_vault_actions")
        private val SHOW_GOOGLE_MEET_ACTIONS = androidx.datastore.preferences.core.booleanPreferencesKey("show_google_meet_actions")
        private val SHOW_RATE_REVIEW_ACTIONS = androidx.datastore.preferences.core.booleanPreferencesKey("show_rate_review_actions")
        private val CALL_ACTION_DRAWER_ENABLED = androidx.datastore.preferences.core.booleanPreferencesKey("call_action_drawer_enabled")
        private val SHOW_FOLLOW_UP_ACTIONS = androidx.datastore.preferences.core.booleanPreferencesKey("show_follow_up_actions")
        private val SHOW_PIN_ACTIONS = androidx.datastore.preferences.core.booleanPreferencesKey("show_pin_actions")
        private val SHOW_COPY_ACTION = androidx.datastore.preferences.core.booleanPreferencesKey("show_copy_action")
        private val COLLAPSIBLE_ACTION_ICONS_ENABLED = androidx.datastore.preferences.core.booleanPreferencesKey("collapsible_action_icons_enabled")
        private val IS_SIM_VERIFIED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("is_sim_verified")
        /**
         * Int key; simVerifiedSlot reports -1 when it is absent.
         */
        private val SIM_VERIFIED_SLOT_KEY = androidx.datastore.preferences.core.intPreferencesKey("sim_verified_slot")
        private val SIM_VERIFIED_CARRIER_KEY = androidx.datastore.preferences.core.stringPreferencesKey("sim_verified_carrier")
        private val VOICE_CALLER_ANNOUNCEMENT_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("voice_caller_announcement_enabled")
        
        // Staff Workstation Device Configuration
        private val IS_STAFF_DEVICE_MODE_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("is_staff_device_mode")
        /**
         * Public, like the other staff keys below, so code outside this class can read or write
         * the same entry.
         */
        val STAFF_PAIRING_CODE_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_pairing_code")
        
        val STAFF_DEVICE_ID_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_device_id")
        val STAFF_NAME_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_name")
        val STAFF_PHONE_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_phone")
        val STAFF_ROLE_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_role")
        val STAFF_DEPARTMENT_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_department")
        val STAFF_PARENT_COMPANY_NAME_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_parent_company_name")
        private val STAFF_PARENT_PHONE_KEY = androidx.datastore.preferences.core.stringPreferencesKey("staff_parent_phone")

        private val BUSINESS_ORG_TYPE_KEY = androidx.datastore.preferences.core.stringPreferencesKey("business_org_type")
        
        // Role key stored per organization key
        fun getBusinessOrgRoleKey(orgKey: String) = androidx.datastore.preferences.core.stringPreferencesKey("master_org_role_$orgKey")

        /**
         * Selects which per-org role key businessOrgRole reads. When it is blank or absent, only
         * the shared role key is used.
         */
        val BUSINESS_ORG_KEY_PREF = androidx.datastore.preferences.core.stringPreferencesKey("business_org_key_pref")
        
        private val BUSINESS_ORG_PROFILE_KEY = androidx.datastore.preferences.core.stringPreferencesKey("business_org_profile")
        private val BUSINESS_ROLE_LOCKED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("business_role_locked")
        /**
         * Uses the same string as the SharedPreferences set checked in init, but lives in a
         * different store, so the two sets are separate.
         */
        private val PINNED_CONTACTS_KEY = androidx.datastore.preferences.core.stringSetPreferencesKey("pinned_contacts_set")
        private val MULTI_TAG_CONSENT_GRANTED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("multi_tag_consent_granted")
        private val EXPANDED_PINS_CONSENT_GRANTED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("expanded_pins_consent_granted")
        private val PINNED_CONTACTS_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("pinned_contacts_enabled")

        // AI engine toggles
        private val VENOM_AI_MASTER_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("venom_ai_master_enabled")
        private val VENOM_AI_SPIDEY_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("venom_ai_spidey_enabled")
        private val VENOM_AI_TRON_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("venom_ai_tron_enabled")

        // Cloud tags & favorites premium guard
        private val CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("cloud_tags_favorites_premium_enabled")

        // Staff permission-gate flags
        private val STAFF_PERM_LEAD_EXPORT_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("staff_perm_lead_export")
        private val STAFF_PERM_GPS_RADAR_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("staff_perm_gps_radar")
        private val STAFF_PERM_CALL_TELEMETRY_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("staff_perm_call_telemetry")
        private val STAFF_PERM_VENOM_SCREENING_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("staff_perm_venom_screening")

        private val CONTACT_FILES_VAULT_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("contact_files_vault_enabled")
        private val SMART_ALARM_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("smart_alarm_enabled")
        private val FAMILY_SHIELD_GPS_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("family_shield_gps_enabled")
        private val BUSINESS_CRM_PIPELINE_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("business_crm_pipeline_enabled")
        private val WEATHER_CARD_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("weather_card_enabled")
        private val HEADER_ACTION_ICONS_COLLAPSED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("header_action_icons_collapsed")

        private val HEADER_VOICE_SEARCH_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("header_voice_search_enabled")
        private val WORK_MODE_HEADER_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("work_mode_header_enabled")
        private val FAMILY_VISIBLE_IN_HEADER_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("family_visible_in_header")
        private val WORLD_CLOCK_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("world_clock_enabled")
        /**
         * Holds a JSON string. When it is absent, worldClockCitiesJson supplies the catalog
         * default instead of an empty value.
         */
        private val WORLD_CLOCK_CITIES_JSON_KEY = androidx.datastore.preferences.core.stringPreferencesKey("world_clock_cities_json")
        
        private val IMAP_HOST_KEY = androidx.datastore.preferences.core.stringPreferencesKey("imap_host")
        /**
         * Int key; imapPort reports 993 when nothing is stored.
         */
        private val IMAP_PORT_KEY = androidx.datastore.preferences.core.intPreferencesKey("imap_port")
        private val IMAP_USERNAME_KEY = androidx.datastore.preferences.core.stringPreferencesKey("imap_username")
        private val IMAP_SSL_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("imap_ssl_enabled")
        /**
         * Int key; imapSyncIntervalMinutes reports 15 when nothing is stored.
         */
        private val IMAP_SYNC_INTERVAL_MINUTES_KEY = androidx.datastore.preferences.core.intPreferencesKey("imap_sync_interval_minutes")
        private val SMTP_HOST_KEY = androidx.datastore.preferences.core.stringPreferencesKey("smtp_host")
        /**
         * Int key; smtpPort reports 465 when nothing is stored.
         */
        private val SMTP_PORT_KEY = androidx.datastore.preferences.core.intPreferencesKey("smtp_port")
        private val SMTP_USERNAME_KEY = androidx.datastore.preferences.core.stringPreferencesKey("smtp_username")
        private val SMTP_SSL_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("smtp_ssl_enabled")
        private val SMTP_FROM_NAME_KEY = androidx.datastore.preferences.core.stringPreferencesKey("smtp_from_name")
        private val SMTP_FROM_EMAIL_KEY = androidx.datastore.preferences.core.stringPreferencesKey("smtp_from_email")
        private val MAIL_SYNC_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("mail_sync_enabled")

        /**
         * Public so other code can write the preferred app choice directly; whatsappPreferredApp
         * reports "auto" when it is unset.
         */
        val WHATSAPP_PREFERRED_APP_KEY = androidx.datastore.preferences.core.stringPreferencesKey("whatsapp_preferred_app")
        private val WHATSAPP_AUTO_TEMPLATES_ENABLED_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("whatsapp_auto_templates_enabled")
        val SMS_RINGTONE_URI = stringPreferencesKey("sms_ringtone_uri")
        val NOTIFICATION_RINGTONE_URI = stringPreferencesKey("notification_ringtone_uri")
        val ALARM_RINGTONE_URI = stringPreferencesKey("alarm_ringtone_uri")
        val SHOW_WHEN_LOCKED_ENABLED = androidx.datastore.preferences.core.booleanPreferencesKey("show_when_locked_enabled")

        // Profile preferences
        val USER_PROFILE_NAME = stringPreferencesKey("user_profile_name")
        val USER_PROFILE_PHONE = stringPreferencesKey("user_profile_phone")
        val USER_PROFILE_COUNTRY_CODE = stringPreferencesKey("user_profile_country_code")
        val USER_PROFILE_COUNTRY_ISO = stringPreferencesKey("user_profile_country_iso")
        val USER_PROFILE_EMAIL = stringPreferencesKey("user_profile_email")
        val USER_PROFILE_BIO = stringPreferencesKey("user_profile_bio")
        val USER_EMAIL_LOCKED = androidx.datastore.preferences.core.booleanPreferencesKey("user_email_locked")
        private val USER_PROFILE_AVATAR = stringPreferencesKey("user_profile_avatar")
        private val USER_PROFILE_BUSINESS = stringPreferencesKey("user_profile_business")
        private val USER_PROFILE_LINKS_JSON = stringPreferencesKey("user_profile_links_json")
        private val USER_PROFILE_HANDLE = stringPreferencesKey("user_profile_handle")
        private val USER_PROFILE_PHOTO_URL = stringPreferencesKey("user_profile_photo_url")
        private val USER_PROFILE_COVER_PHOTO_URL = stringPreferencesKey("user_profile_cover_photo_url")
        private val USER_PROFILE_GALLERY_JSON = stringPreferencesKey("user_profile_gallery_json")
        private val USER_PROFILE_IS_PUBLISHED = booleanPreferencesKey("user_profile_is_published")
        private val MARKETPLACE_PROVIDER_ENABLED = booleanPreferencesKey("marketplace_provider_enabled")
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
        private val IMAP_PASSWORD_KEY = stringPreferencesKey("imap_password")

        /** Default of spamProtectionLevel when no level is stored. */
        private const val DEFAULT_SPAM_PROTECTION_LEVEL = "medium"

        /**
         * DataStore mirrors of settings whose setters also write sharedPrefs; each name equals the
         * sharedPrefs key, except the two blocked lists, kept here as one comma-joined string.
         */
        private val AUTO_BLOCK_ENABLED_KEY = booleanPreferencesKey("auto_block_enabled")
        private val SPAM_PROTECTION_LEVEL_KEY = stringPreferencesKey("spam_protection_level")
        private val BLOCK_INTERNATIONAL_CALLS_KEY = booleanPreferencesKey("block_international_calls")
        private val BLOCKED_NAME_PATTERNS_KEY = stringPreferencesKey("blocked_name_patterns")
        private val BLOCKED_PREFIXES_KEY = stringPreferencesKey("blocked_prefixes")
        private val LOG_VERIFICATION_WINDOW_KEY = intPreferencesKey("log_verification_window_seconds")
        private val CALLER_RINGTONE_URI_KEY = stringPreferencesKey("caller_ringtone_uri")
        private val CUSTOM_FAV_CATEGORIES_KEY = stringSetPreferencesKey("custom_favorite_categories")
        private val FAV_CATEGORIES_JSON_KEY = stringPreferencesKey("favorite_categories_json")
        private val FAV_CATEGORIES_ORDER_KEY = stringPreferencesKey("favorite_categories_order")
        private val FAV_CATEGORY_COLORS_JSON_KEY = stringPreferencesKey("favorite_category_colors_json")
        private val FAVORITE_CATEGORY_ORDER_JSON_KEY = stringPreferencesKey("favorite_category_order_json")
        private val CUSTOM_TAGS_ORDER_JSON_KEY = stringPreferencesKey("custom_tags_order")
        private val HIDDEN_TAGS_SET_KEY = stringSetPreferencesKey("hidden_tags_set")
        private val NOTES_TEMPLATES_ORDER_JSON_KEY = stringPreferencesKey("notes_templates_order")
        private val NOTES_TEMPLATES_COLORS_JSON_KEY = stringPreferencesKey("notes_templates_colors_json")
        private val WA_PREFERRED_APP_KEY = stringPreferencesKey("whatsapp_preferred_app")
        private val WA_AUTO_TEMPLATES_ENABLED_KEY = booleanPreferencesKey("whatsapp_auto_templates_enabled")
    }

    /**
     * The lazy delegate delays opening the "venom_prefs" file until sharedPrefs is first used, and
     * Kotlin's default lazy mode makes that first open thread-safe.
     */
    internal val sharedPrefs: SharedPreferences by lazy { context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE) }
    /**
     * This is fetched eagerly while the repository is being constructed, unlike the lazy
     * preferences file and cloudPusher.
     */
    private val pendingSync: LocalFirstSyncQueue = LocalFirstSyncQueue.shared(context)
    /**
     * Lazy, so the shared CloudPusher is only looked up the first time it is needed.
     */
    private val cloudPusher: CloudPusher by lazy { RepositoryCloudPusher(this) }

    /**
     * Serialises read-modify-write updates of the favorite categories so that
     * concurrent writes cannot overwrite each other.
     */
    private val favoriteCategoryWriteLock = Mutex()

    /**
     * Serialises updates of the favorite-category order.
     */
    private val favoriteCategoryOrderWriteLock = Mutex()

    /**
     * Emits once at collection start and again each time [key] changes in sharedPrefs. The
     * listener is held by the flow while it is collected, so SharedPreferences' weak reference to
     * it stays alive.
     */
    private fun prefsChanges(key: String): Flow<Unit> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == null || changed == key) trySend(Unit)
        }
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
        trySend(Unit)
        awaitClose { sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * Each setter writes its value to sharedPrefs, to the DataStore under the same name, or to
     * both, so a setting is read from the DataStore first and from sharedPrefs second, and is
     * re-read whenever either store changes.
     */
    private fun <T> storedValue(key: String, read: (Preferences) -> T): Flow<T> =
        combine(context.dataStore.data, prefsChanges(key)) { prefs, _ -> read(prefs) }

    /** The DataStore key named [key] whose value type is that of [default]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> dataStoreKey(key: String, default: T): Preferences.Key<T> = when (default) {
        is Boolean -> booleanPreferencesKey(key)
        is Int -> intPreferencesKey(key)
        is Long -> longPreferencesKey(key)
        is Set<*> -> stringSetPreferencesKey(key)
        else -> stringPreferencesKey(key)
    } as Preferences.Key<T>

    /** Reads [key] from sharedPrefs with the type of [default]; a missing key gives [default]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> readPref(key: String, default: T): T = when (default) {
        is Boolean -> sharedPrefs.getBoolean(key, default)
        is Int -> sharedPrefs.getInt(key, default)
        is Long -> sharedPrefs.getLong(key, default)
        is Set<*> -> sharedPrefs.getStringSet(key, default as Set<String>)?.toSet() ?: default
        else -> sharedPrefs.getString(key, default as String?) ?: default
    } as T

    /**
     * A setting stored under [key]. When neither store holds [key], the first of [legacyKeys]
     * present in sharedPrefs gives the value, else [migration] derives it, else [default] applies.
     */
    private fun <T> prefsKey(
        key: String,
        default: T,
        legacyKeys: List<String> = emptyList(),
        migration: (suspend () -> T)? = null,
    ): Flow<T> = storedValue(key) { it }.map { prefs ->
        val legacy = legacyKeys.firstOrNull { sharedPrefs.contains(it) }
        when {
            prefs.contains(dataStoreKey(key, default)) -> prefs[dataStoreKey(key, default)] as T
            sharedPrefs.contains(key) -> readPref(key, default)
            legacy != null -> readPref(legacy, default)
            migration != null -> migration()
            else -> default
        }
    }.distinctUntilChanged()

    /** A boolean setting; [read], when given, replaces the plain lookup of [key]. */
    private fun booleanKey(key: String, default: Boolean, read: (() -> Boolean)? = null): Flow<Boolean> =
        if (read == null) prefsKey(key, default) else storedValue(key) { read() }.distinctUntilChanged()

    /** A Double setting, kept in the DataStore alone because SharedPreferences has no double type. */
    private fun doublePrefsKey(key: String, default: Double): Flow<Double> =
        context.dataStore.data.map { it[doublePreferencesKey(key)] ?: default }.distinctUntilChanged()

    /**
     * A setting stored as one JSON string under [key]; [fromJson] gets null when it is absent.
     * [toJson] is the matching encoder for writers of the same key.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun <T> _jsonPrefsKey(key: String, default: T, fromJson: (String?) -> T, toJson: (T) -> String): Flow<T> =
        storedValue(key) { fromJson(it[stringPreferencesKey(key)] ?: sharedPrefs.getString(key, null)) }
            .distinctUntilChanged()


    /**
     * Custom tags scoped to personal and business contacts.
     */
    val personalCustomTags: Flow<Set<String>> = prefsKey("personal_custom_tags_set", emptySet())
    val customTags: Flow<Set<String>> = prefsKey("personal_custom_tags_set", emptySet())
    val businessCustomTags: Flow<Set<String>> = prefsKey("business_custom_tags_set", emptySet())
    /**
     * The migration turns the legacy boolean into a mode string. A stored true becomes "dark", and
     * false or a missing key becomes "system", so this migration never yields "light".
     */
    val themeMode: Flow<String> = prefsKey(
        "theme_mode",
        "system",
        migration = {
            val legacy = sharedPrefs.getBoolean("is_dark_theme", false)
            if (legacy) "dark" else "system"
        },
    )
    /**
     * The migration reads themeMode's first value and keeps it only if it is "light" or "dark".
     * For example, "dark" stays "dark" and "system" becomes "system". Because first() suspends,
     * this runs inside a coroutine, and themeMode must already be initialised, which its earlier
     * declaration ensures.
     */
    val baseThemeMode: Flow<String> = prefsKey(
        "theme_mode_base",
        "system",
        migration = { themeMode.first().takeIf { it == "light" || it == "dark" } ?: "system" }
    )
    /**
     * The migration falls back to the legacy "custom_theme_color_hex" value. The elvis operator
     * covers getString returning null.
     */
    val customPrimaryColorHex: Flow<String> = prefsKey(
        "custom_primary_color_hex",
        "#4F46E5",
        migration = { sharedPrefs.getString("custom_theme_color_hex", "#4F46E5") ?: "#4F46E5" },
    )
    /**
     * Reads the same legacy key as the primary colour, with only the default differing. If that
     * key exists, both colours migrate to the same stored value. If it is missing, this one gets
     * "#FF6F00" and the primary gets "#4F46E5".
     */
    val customSecondaryColorHex: Flow<String> = prefsKey(
        "custom_secondary_color_hex",
        "#FF6F00",
        migration = { sharedPrefs.getString("custom_theme_color_hex", "#FF6F00") ?: "#FF6F00" },
    )
    val autoBlockEnabled: Flow<Boolean> = booleanKey("auto_block_enabled", true)
    val autoLoudspeakerEnabled: Flow<Boolean> = booleanKey("auto_loudspeaker_enabled", false)
    /**
     * The default comes from the DEFAULT_SPAM_PROTECTION_LEVEL constant rather than an inline
     * literal.
     */
    val spamProtectionLevel: Flow<String> = prefsKey("spam_protection_level", DEFAULT_SPAM_PROTECTION_LEVEL)
    val blockInternationalCalls: Flow<Boolean> = booleanKey("block_international_calls", false)
    val blockedNamePatterns: Flow<Set<String>> = prefsKey("blocked_name_patterns_set", emptySet())
    val blockedPrefixes: Flow<Set<String>> = prefsKey("blocked_prefixes_set", emptySet())
    /**
     * The window is in seconds and defaults to 10 when nothing is stored.
     */
    val logVerificationWindowSeconds: Flow<Int> = prefsKey("log_verification_window_seconds", 10)
    val callerRingtoneUri: Flow<String> = prefsKey("caller_ringtone_uri", "")
    val smsRingtoneUri: Flow<String> = prefsKey("sms_ringtone_uri", "")
    val notificationRingtoneUri: Flow<String> = prefsKey("notification_ringtone_uri", "")
    val alarmRingtoneUri: Flow<String> = prefsKey("alarm_ringtone_uri", "")
    /**
     * The custom read lambda replaces the plain lookup of this setting's own key.
     */
    val showWhenLockedEnabled: Flow<Boolean> = booleanKey(
        "show_when_locked_enabled",
        true,
        read = {
            if (sharedPrefs.contains("venom.setting.blockSecondaryCallsDuringCall")) {
                // Whenever the other key exists, its value decides the result. For example, if it
                // stores false, this Flow reads false even if show_when_locked_enabled holds true.
                sharedPrefs.getBoolean("venom.setting.blockSecondaryCallsDuringCall", false)
            } else {
                // Only reached when the other key is absent, and then defaults to true.
                sharedPrefs.getBoolean("show_when_locked_enabled", true)
            }
        }
    )

    /**
     * Unlike its neighbours, passes a one-element list with a second key name as the third
     * argument to prefsKey.
     */
    val userProfileName: Flow<String> = prefsKey("user_profile_name", "", listOf("venom.setting.localOwnerName"))
    val userProfilePhone: Flow<String> = prefsKey("user_profile_phone", "")
    val userProfileCountryCode: Flow<String> = prefsKey("user_profile_country_code", "")
    val userProfileCountryIso: Flow<String> = prefsKey("user_profile_country_iso", "")
    val userProfileEmail: Flow<String> = prefsKey("user_profile_email", "")
    val isEmailLocked: Flow<Boolean> = booleanKey("user_email_locked", false)
    val userProfileBio: Flow<String> = prefsKey("user_profile_bio", "")
    val userProfileAvatar: Flow<String> = prefsKey("user_profile_avatar", "")
    val userProfileBusiness: Flow<String> = prefsKey("user_profile_business", "")
    /**
     * Stores the link list as one JSON string and converts it with the fromJson and toJson lambdas
     * below.
     */
    val userProfileLinks: Flow<List<ProfileLinkItem>> = _jsonPrefsKey(
        key = "user_profile_links_json",
        default = emptyList(),
        fromJson = { raw ->
            raw?.let {
                // The try block keeps bad stored text from reaching collectors as an exception.
                try {
                    // Decodes the whole stored string as a list of ProfileLinkItem.
                    ProfileLinksHelper.parseLinks(it)
                } catch (e: Exception) {
                    // Any decoding failure gives an empty list, which is the same result as a
                    // missing key.
                    emptyList<ProfileLinkItem>()
                }
            } ?: emptyList<ProfileLinkItem>()
        },
        toJson = { links -> ProfileLinksHelper.toJson(links) }
    )
    val userProfileHandle: Flow<String> = prefsKey("user_profile_handle", "")
    val userProfilePhotoUrl: Flow<String> = prefsKey("user_profile_photo_url", "")
    val userProfileCoverPhotoUrl: Flow<String> = prefsKey("user_profile_cover_photo_url", "")
    /**
     * Kept as a raw JSON string defaulting to "[]", so callers parse it themselves.
     */
    val userProfileGalleryJson: Flow<String> = prefsKey("user_profile_gallery_json", "[]")
    val userProfileIsPublished: Flow<Boolean> = booleanKey("user_profile_is_published", false)
    val marketplaceProviderEnabled: Flow<Boolean> = booleanKey("marketplace_provider_enabled", false)
    /**
     * Also a raw JSON string defaulting to "[]" that is not decoded here.
     */
    val marketplaceProviderSkills: Flow<String> = prefsKey("marketplace_provider_skills", "[]")
    /**
     * The only setting built through doublePrefsKey. The radius is in kilometres and defaults to
     * 10.0.
     */
    val marketplaceServiceRadiusKm: Flow<Double> = doublePrefsKey("marketplace_service_radius_km", 10.0)
    /**
     * A Long timestamp whose default of 0L applies when no change has been recorded.
     */
    val userProfileSlugLastChangedAt: Flow<Long> = prefsKey("user_profile_slug_last_changed_at", 0L)
    val userProfileCarrier: Flow<String> = prefsKey("user_profile_carrier", "")
    /**
     * Counts carrier changes, starting from 0 when the key is absent.
     */
    val userProfileCarrierChangeCount: Flow<Int> = prefsKey("user_profile_carrier_change_count", 0)
    /**
     * The default is stored as the literal text "Ask Every Time", not as a slot number.
     */
    val defaultCallingSim: Flow<String> = prefsKey("default_calling_sim", "Ask Every Time")

    val autoSaveBusinessLogsEnabled: Flow<Boolean> = booleanKey("auto_save_business_logs_enabled", true)
    val autoSaveCallLogNumbersEnabled: Flow<Boolean> = booleanKey("auto_save_call_log_numbers", true)
    val businessClientIdPattern: Flow<String> = prefsKey("business_client_id_pattern", "CUST-")
    val autoBackupProfileEnabled: Flow<Boolean> = booleanKey("auto_backup_profile_enabled", false)
    val autoBackupContactsEnabled: Flow<Boolean> = booleanKey("auto_backup_contacts_enabled", false)
    val contactsBackupConsentGranted: Flow<Boolean> = booleanKey("contacts_backup_consent_granted", false)

    /**
     * Emits null while no scope is stored; otherwise the stored name is turned back into a scope
     * by fromStoredName.
     */
    val contactsBackupConsentScope: Flow<ContactsBackupConsentScope?> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_CONTACTS_BACKUP_CONSENT_SCOPE]
                ?.let { ContactsBackupConsentScope.fromStoredName(it) }
        }
    /**
     * Off by default, like the other backup switches.
     */
    val callBackupSyncEnabled: Flow<Boolean> = booleanKey("call_backup_sync_enabled", false)
    val businessModeEnabled: Flow<Boolean> = booleanKey("business_mode_enabled", false)
    val showRatingsAndReviewsCount: Flow<Boolean> = booleanKey("show_ratings_and_reviews_count", true)
    val isDefaultTabBusiness: Flow<Boolean> = booleanKey("default_tab_business_enabled", false)
    val showWhatsAppActionsEnabled: Flow<Boolean> = booleanKey("show_whatsapp_actions_enabled", true)
    val showContactTagsEnabled: Flow<Boolean> = booleanKey("show_contact_tags_enabled", true)
    val showCloudLookupEnabled: Flow<Boolean> = booleanKey("show_cloud_lookup_enabled", true)
    val showQuickActionsEnabled: Flow<Boolean> = booleanKey("show_quick_actions_enabled", true)
    val showFavoriteActionsEnabled: Flow<Boolean> = booleanKey("show_favorite_actions_enabled", true)
    /**
     * Favorite categories are kept as a raw JSON object string, phone to category.
     */
    val favoriteCategoriesJson: Flow<String> = prefsKey("favorite_categories_json", "{}")
    /**
     * Names of user-created custom favorite categories, stored as a string set.
     */
    val customFavoriteCategories: Flow<Set<String>> = prefsKey("custom_favorite_categories", emptySet())

    /**
     * Order of the favorite-category chips, stored as a JSON list.
     * An empty list means no overriding order.
     */
    val favoriteCategoriesOrder: Flow<List<String>> =
        _jsonPrefsKey(
            key = "favorite_categories_order",
            default = emptyList(),
            fromJson = { if (it == null) { emptyList() } else { Json.decodeFromString(it) } },
            toJson = { Json.encodeToString(it) }
        )
    /**
     * Category colours are kept as a raw JSON object string defaulting to "{}".
     */
    val favoriteCategoryColorsJson: Flow<String> = prefsKey("favorite_category_colors_json", "{}")
    /**
     * Per-category ordering map. Format: `{"categoryId": [ "tag1", "tag2", ... ], ...}`.
     * Serialized as JSON Map<String, List<String>>.
     */
    val favoriteCategoryOrders: Flow<Map<String, List<String>>> =
        _jsonPrefsKey(
            key = "favorite_category_order_json",
            default = emptyMap(),
            fromJson = { if (it == null) { emptyMap() } else { Json.decodeFromString(it) } },
            toJson = { Json.encodeToString(it) }
        )

    /**
     * Order of the custom tags, stored as a JSON list.
     */
    val customTagsOrder: Flow<List<String>> =
        _jsonPrefsKey(
            key = "custom_tags_order",
            default = emptyList(),
            fromJson = { if (it == null) { emptyList() } else { Json.decodeFromString(it) } },
            toJson = { Json.encodeToString(it) }
        )

    /**
     * Global hidden tags.
     */
    val hiddenTags: Flow<Set<String>> =
        prefsKey("hidden_tags_set", emptySet())

    /** Default notes templates. */
    val defaultNotesTemplates: List<String> = listOf(
        "Follow Up", "Quote Sent", "Meeting Booked", "Payment Received",
        "Job Booked", "New Enquiry", "Feedback Received", "Issue Resolved",
        "Lead Closed", "Proposal Sent", "Delivery Scheduled", "Appointment Confirmed",
        "Pending Payment", "Documents Shared", "Review Request", "Supporting Message",
    )

    /**
     * Order of every default and custom notes template, stored as a JSON array.
     * Falls back to [defaultNotesTemplates].
     */
    val notesTemplatesOrder: Flow<List<String>> =
        _jsonPrefsKey(
            key = "notes_templates_order",
            default = defaultNotesTemplates,
            fromJson = { if (it == null) { defaultNotesTemplates } else { Json.decodeFromString(it) } },
            toJson = { Json.encodeToString(it) }
        )

    /**
     * Map of chip label → custom background ARGB int, stored as a JSON object.
     */
    val notesTemplatesColorsJson: Flow<String> = prefsKey(
        "notes_templates_colors_json",
        "{}",
    )
    /**
     * Each action toggle below is its own boolean key, so the defaults differ per action. Meet
     * actions and the call action drawer start off, while most others start on.
     */
    val showCommentActionsEnabled: Flow<Boolean> = booleanKey("show_comment_actions_enabled", true)
    val showNotesActionsEnabled: Flow<Boolean> = booleanKey("show_notes_actions_enabled", true)
    val showFilesVaultActionsEnabled: Flow<Boolean> = booleanKey("show_files_vault_actions_enabled", true)
    val showGoogleMeetActionsEnabled: Flow<Boolean> = booleanKey("show_google_meet_actions_enabled", false)
    val showRateReviewActionsEnabled: Flow<Boolean> = booleanKey("show_rate_review_actions_enabled", true)
    val callActionDrawerEnabled: Flow<Boolean> = booleanKey("call_action_drawer_enabled", false)
    val showFollowUpActionsEnabled: Flow<Boolean> = booleanKey("show_follow_up_actions_enabled", true)
    val showPinActionsEnabled: Flow<Boolean> = booleanKey("show_pin_actions_enabled", true)
    val showCopyActionEnabled: Flow<Boolean> = booleanKey("show_copy_action_enabled", true)
    val collapsibleActionIconsEnabled: Flow<Boolean> = booleanKey("collapsible_action_icons_enabled", false)
    val isSimVerified: Flow<Boolean> = booleanKey("is_sim_verified", false)
    /**
     * Defaults to -1 when no slot has been stored.
     */
    val simVerifiedSlot: Flow<Int> = prefsKey("sim_verified_slot", -1)
    val simVerifiedCarrier: Flow<String> = prefsKey("sim_verified_carrier", "")
    val voiceCallerAnnouncementEnabled: Flow<Boolean> = booleanKey("voice_caller_announcement_enabled", false)

    /**
     * The staff fields below are separate string keys, each defaulting to an empty string.
     */
    val isStaffDeviceMode: Flow<Boolean> = booleanKey("is_staff_device_mode", false)
    val staffPairingCode: Flow<String> = prefsKey("staff_pairing_code", "")
    val staffDeviceId: Flow<String> = prefsKey("staff_device_id", "")
    val staffName: Flow<String> = prefsKey("staff_name", "")
    val staffPhone: Flow<String> = prefsKey("staff_phone", "")
    val staffRole: Flow<String> = prefsKey("staff_role", "")
    val staffDepartment: Flow<String> = prefsKey("staff_department", "")
    val staffParentCompanyName: Flow<String> = prefsKey("staff_parent_company", "")
    val staffParentPhone: Flow<String> = prefsKey("staff_parent_phone", "")

    /**
     * Organisation type and role are stored as free-form strings.
     */
    val businessOrganizationType: Flow<String> = prefsKey("business_organization_type", "")
    val businessOrgRole: Flow<String> = prefsKey("business_org_role", "")
    val isBusinessRoleLocked: Flow<Boolean> = booleanKey("business_role_locked", false)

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

    /**
     * Pinned contacts are stored as a string set.
     */
    val pinnedContacts: Flow<Set<String>> = prefsKey("pinned_contacts_set", emptySet())

    // ── Secure Mail (IMAP / SMTP) config ─────────────────────────────────
    private val secureMailPrefs by lazy {
        // Opens a separate encrypted "venom_mail_prefs" store through the vault, lazily on first
        // use of secureMailPrefs, apart from "venom_prefs".
        SecurePreferencesVault.getEncryptedPrefs(context, "venom_mail_prefs")
    }
    /**
     * The consent and feature switches below are independent boolean keys with their own defaults.
     */
    val multiTagConsentGranted: Flow<Boolean> = booleanKey("multi_tag_consent_granted", false)
    val expandedPinsConsentGranted: Flow<Boolean> = booleanKey("expanded_pins_consent_granted", false)
    val pinnedContactsEnabled: Flow<Boolean> = booleanKey("pinned_contacts_enabled", false)
    val venomAiMasterEnabled: Flow<Boolean> = booleanKey("venom_ai_master_enabled", false)
    val spideyAiEnabled: Flow<Boolean> = booleanKey("spidey_ai_enabled", true)
    val tronAiEnabled: Flow<Boolean> = booleanKey("tron_ai_enabled", false)
    /**
     * This key uses the dotted "venom.premium." naming instead of the snake_case used by most
     * neighbours.
     */
    val cloudTagsFavoritesPremiumEnabled: Flow<Boolean> = booleanKey("cloud_tags_favorites_premium_enabled", false)
    val staffPermLeadExport: Flow<Boolean> = booleanKey("staff_perm_lead_export", false)
    val staffPermGpsRadar: Flow<Boolean> = booleanKey("staff_perm_gps_radar", false)
    val staffPermCallTelemetry: Flow<Boolean> = booleanKey("staff_perm_call_telemetry", false)
    val staffPermVenomScreening: Flow<Boolean> = booleanKey("staff_perm_venom_screening", false)
    val contactFilesVaultEnabled: Flow<Boolean> = booleanKey("contact_files_vault_enabled", false)
    val smartAlarmEnabled: Flow<Boolean> = booleanKey("smart_alarm_enabled", false)
    val familyShieldGpsEnabled: Flow<Boolean> = booleanKey("family_shield_gps_enabled", false)
    val businessCrmPipelineEnabled: Flow<Boolean> = booleanKey("business_crm_pipeline_enabled", false)
    val weatherCardEnabled: Flow<Boolean> = booleanKey("weather_card_enabled", true)
    val headerActionIconsCollapsed: Flow<Boolean> = booleanKey("header_action_icons_collapsed", false)
    val headerVoiceSearchEnabled: Flow<Boolean> = booleanKey("header_voice_search_enabled", false)
    val workModeHeaderEnabled: Flow<Boolean> = booleanKey("work_mode_header_enabled", false)
    val familyVisibleInHeader: Flow<Boolean> = booleanKey("family_visible_in_header", false)
    val worldClockEnabled: Flow<Boolean> = booleanKey("world_clock_enabled", false)
    /**
     * Selected cities are kept as a raw JSON array string.
     */
    val worldClockCitiesJson: Flow<String> = prefsKey("world_clock_cities_json", "[]")

    // ── IMAP ─────────────────────────────────────────────────────────────
    val imapHost: Flow<String> = prefsKey("imap_host", "");

    /**
     * Defaults to 993, the standard port for IMAP over TLS.
     */
    val imapPort: Flow<Int> = prefsKey("imap_port", 993);

    val imapUsername: Flow<String> = prefsKey("imap_username", "");

    val imapPassword: Flow<String> get() = imapPasswordFlow

    /**
     * SSL is on by default.
     */
    val imapSslEnabled: Flow<Boolean> = booleanKey("imap_ssl_enabled", true)

    /**
     * The sync interval is in minutes and defaults to 15.
     */
    val imapSyncIntervalMinutes: Flow<Int> = prefsKey("imap_sync_interval_minutes", 15)

    // ── SMTP ─────────────────────────────────────────────────────────────
    val smtpHost: Flow<String> = prefsKey("smtp_host", "")

    /**
     * Defaults to 465, the SMTP port for implicit TLS.
     */
    val smtpPort: Flow<Int> = prefsKey("smtp_port", 465)

    val smtpUsername: Flow<String> = prefsKey("smtp_username", "")

    val smtpPassword: Flow<String> = prefsKey("smtp_password", "")

    /**
     * SSL is on by default, the same as IMAP.
     */
    val smtpSslEnabled: Flow<Boolean> = booleanKey("smtp_ssl_enabled", true)

    val smtpFromName: Flow<String> = prefsKey("smtp_from_name", "")

    val smtpFromEmail: Flow<String> = prefsKey("smtp_from_email", "")
    /**
     * Mail sync stays off until it is enabled explicitly.
     */
    val mailSyncEnabled: Flow<Boolean> = booleanKey("mail_sync_enabled", false)

    /**
     * The preferred app is stored as a label and defaults to "Auto".
     */
    val whatsappPreferredApp: Flow<String> = prefsKey("whatsapp_preferred_app", "Auto")
    /**
     * Auto templates are on by default.
     */
    val whatsappAutoTemplatesEnabled: Flow<Boolean> = booleanKey("whatsapp_auto_templates_enabled", true);

    /**
     * The three launches run concurrently on Dispatchers.IO in scopes that nobody keeps, so their
     * order is not fixed and nothing cancels them. Each one catches its own exceptions, so a
     * failure in one leaves the others and the constructor unaffected.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A stored pin set larger than ten entries is cleared.
                val storedPins = sharedPrefs.getStringSet("pinned_contacts_set", emptySet()) ?: emptySet()
                // The size is read from SharedPreferences, not from the DataStore pin key. For
                // example, eleven stored entries trigger the clear and ten do not. A null set from
                // getStringSet is treated as empty.
                if (storedPins.size > 10) {
                    setPinnedContacts(emptySet(), false)
                }
            } catch (e: Exception) {
                SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repairCloudIdentityDefaults()
            } catch (e: Exception) {
                SafeLog.w("UserPreferencesRepository", "The cloud identity defaults could not be repaired", e)
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                settleAssistantDefaults()
            } catch (e: Exception) {
                SafeLog.w("UserPreferencesRepository", "The assistant answers could not be settled", e)
            }
        }
    }

    // Turns disabled cloud and contact tag settings back on, unless all migration flags are already set.
    private suspend fun repairCloudIdentityDefaults() {
        // This one snapshot decides everything below; each setting prefers its DataStore value,
        // falls back to the shared-preferences key, and counts as enabled when both are missing.
        val p = context.dataStore.data.first()
        if (p[Keys.CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1] == true &&
            p[Keys.CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1] == true &&
            p[Keys.CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1] == true
        ) {
            return
        }
        val premiumCloudTags =
            p[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED]
                ?: sharedPrefs.getBoolean("cloud_tags_favorites_premium_enabled", true)
        val legacyCloudLookup =
            p[Keys.SHOW_CLOUD_LOOKUP_ENABLED]
                ?: sharedPrefs.getBoolean("show_cloud_lookup_enabled", true)
        val legacyContactTags =
            p[Keys.SHOW_CONTACT_TAGS_ENABLED]
                ?: sharedPrefs.getBoolean("show_contact_tags_enabled", true)
        // Only an explicit false is forced: a stored show_cloud_lookup_enabled of false with no
        // DataStore value makes forceCloudLookup true, and both stores are then set to true.
        val forcePremiumCloudTags = !premiumCloudTags
        val forceCloudLookup = !legacyCloudLookup
        val forceContactTags = !legacyContactTags
        context.dataStore.edit { dataStorePrefs ->
            if (forcePremiumCloudTags) {
                dataStorePrefs[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] = true
            }
            if (forceCloudLookup) {
                dataStorePrefs[Keys.SHOW_CLOUD_LOOKUP_ENABLED] = true
            }
            if (forceContactTags) {
                dataStorePrefs[Keys.SHOW_CONTACT_TAGS_ENABLED] = true
            }
            // All three flags are written in the same edit, so every later call takes the early
            // return even when nothing was forced.
            dataStorePrefs[Keys.CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1] = true
            dataStorePrefs[Keys.CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1] = true
            dataStorePrefs[Keys.CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1] = true
        }
        // Runs after the DataStore edit and, with commit set to false, does not wait for the disk
        // write.
        sharedPrefs.edit(commit = false) {
            if (forcePremiumCloudTags) {
                putBoolean("cloud_tags_favorites_premium_enabled", true)
            }
            if (forceCloudLookup) {
                putBoolean("show_cloud_lookup_enabled", true)
            }
            if (forceContactTags) {
                putBoolean("show_contact_tags_enabled", true)
            }
        }
    }
    /**
     * Plain value holder. As a data class, its equality and hashCode use all three fields, so two
     * entries with the same phone but different names count as distinct.
     */
    data class CrmContact(
        val phone: String,
        val name: String,
        val type: String
    )

    /**
     * Queues the tag's present or absent state and schedules a drain; reading cloudPusher.value
     * here is what first creates the CloudPusher.
     */
    private suspend fun rememberLabelListChanged(tag: String, present: Boolean) {
        pendingSync.enqueueLabelList(tag, present)
        pendingSync.scheduleDrain(cloudPusher)
    }

    suspend fun addPersonalCustomTag(tag: String) {
        val trimmed = tag.trim()
        if (trimmed.isBlank()) return
        // The stored set is copied before adding, so the returned instance is not changed in
        // place; re-adding an existing tag leaves both sets as they were but still queues it.
        val currentSet = sharedPrefs.getStringSet("personal_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { add(trimmed) }
        sharedPrefs.edit(commit = false) { putStringSet("personal_custom_tags_set", newSet) }
        // DataStore's set is updated from its own current value, not from the shared-preferences
        // set, so each store only gains this tag.
        context.dataStore.edit { prefs ->
            val dsSet = prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] ?: emptySet()
            prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] = dsSet + trimmed
        }
        rememberLabelListChanged(tag = trimmed, present = true)
    }

    suspend fun updatePersonalCustomTag(oldTag: String, newTag: String) {
        val oldT = oldTag.trim()
        val newT = newTag.trim()
        if (newT.isBlank()) return
        val currentSet = sharedPrefs.getStringSet("personal_custom_tags_set", emptySet()) ?: emptySet()
        // Remove runs before add, so renaming a tag to itself keeps it, while the queue gets that
        // tag as absent and then present.
        val newSet = currentSet.toMutableSet().apply {
            remove(oldT)
            add(newT)
        }
        sharedPrefs.edit(commit = false) { putStringSet("personal_custom_tags_set", newSet) }
        context.dataStore.edit { prefs ->
            val dsSet = prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] ?: emptySet()
            prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] = (dsSet - oldT) + newT
        }
        rememberLabelListChanged(tag = oldT, present = false)
        rememberLabelListChanged(tag = newT, present = true)
    }

    suspend fun deletePersonalCustomTag(tag: String) {
        val trimmed = tag.trim()
        // With no blank check, a blank or unknown tag changes neither set but is still queued as
        // absent.
        val currentSet = sharedPrefs.getStringSet("personal_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { remove(trimmed) }
        sharedPrefs.edit(commit = false) { putStringSet("personal_custom_tags_set", newSet) }
        context.dataStore.edit { prefs ->
            val dsSet = prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] ?: emptySet()
            prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] = dsSet - trimmed
        }
        rememberLabelListChanged(tag = trimmed, present = false)
    }

    suspend fun clearAllPersonalCustomTags() {
        // Both stores are emptied, but no per-tag change is queued for sync.
        sharedPrefs.edit(commit = false) { remove("personal_custom_tags_set") }
        context.dataStore.edit { prefs ->
            prefs[Keys.PERSONAL_CUSTOM_TAGS_SET] = emptySet()
        }
    }

    suspend fun addCustomTag(tag: String) = addPersonalCustomTag(tag)

    suspend fun updateCustomTag(oldTag: String, newTag: String) = updatePersonalCustomTag(oldTag, newTag)

    suspend fun deleteCustomTag(tag: String) = deletePersonalCustomTag(tag)

    suspend fun clearAllCustomTags() = clearAllPersonalCustomTags()

    /**
     * Blank or whitespace-only tags are ignored. Because tags are trimmed into a set, adding "Work
     * " when "Work" exists changes nothing. Each store's new set is built from that store's own
     * current contents; neither store is copied into the other.
     */
    suspend fun addBusinessCustomTag(tag: String) {
        val trimmed = tag.trim()
        if (trimmed.isBlank()) return
        // The set returned by getStringSet is copied with toMutableSet before changing it, since
        // SharedPreferences forbids modifying the returned instance.
        val currentSet = sharedPrefs.getStringSet("business_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { add(trimmed) }
        sharedPrefs.edit().putStringSet("business_custom_tags_set", newSet).apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] =
                (prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] ?: emptySet()) + trimmed
        }
    }

    /**
     * Works as a rename: with {"A","C"}, updateBusinessCustomTag(" A ", "B") yields {"B","C"}. If
     * the old tag is absent, the new one is simply added. Only a blank new tag makes the call a
     * no-op.
     */
    suspend fun updateBusinessCustomTag(oldTag: String, newTag: String) {
        val trimmedOld = oldTag.trim()
        val trimmedNew = newTag.trim()
        if (trimmedNew.isBlank()) return
        val currentSet = sharedPrefs.getStringSet("business_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply {
            remove(trimmedOld)
            add(trimmedNew)
        }
        sharedPrefs.edit().putStringSet("business_custom_tags_set", newSet).apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] =
                (prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] ?: emptySet()) - trimmedOld + trimmedNew
        }
    }

    /**
     * Removing a tag that isn't stored still rewrites both stores with an unchanged set.
     */
    suspend fun deleteBusinessCustomTag(tag: String) {
        val trimmed = tag.trim()
        val currentSet = sharedPrefs.getStringSet("business_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { remove(trimmed) }
        sharedPrefs.edit().putStringSet("business_custom_tags_set", newSet).apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] =
                (prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] ?: emptySet()) - trimmed
        }
    }

    suspend fun clearAllBusinessCustomTags() {
        // SharedPreferences loses the key entirely, so later reads fall back to their empty
        // default. The DataStore instead keeps the key holding an empty set.
        sharedPrefs.edit().remove("business_custom_tags_set").apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.BUSINESS_CUSTOM_TAGS_SET] = emptySet()
        }
    }
    /**
     * Falls back to LIGHT when no theme has been stored.
     */
    fun themeModeSync(): String = sharedPrefs.getString("theme_mode", "LIGHT") ?: "LIGHT"

    /**
     * Example: stored DARK gives DARK. Stored TRON_AI with base DARK gives DARK. Stored TRON_AI
     * with no base, a blank base or a base of TRON_AI gives LIGHT.
     */
    fun baseThemeModeSync(): String {
        val stored = themeModeSync()
        if (!stored.equals("TRON_AI", ignoreCase = true)) return stored
        val base = sharedPrefs.getString("theme_mode_base", null)
        return base?.takeIf { it.isNotBlank() && !it.equals("TRON_AI", ignoreCase = true) }
            ?: "LIGHT"
    }

    fun hasStoredThemeMode(): Boolean {
        if (!sharedPrefs.contains("theme_mode")) return false
        // Without an explicit choice, a stored TRON_AI value does not count
        // as an actual selection.
        if (sharedPrefs.getBoolean("tron_ai_choice_made", false)) {
            return true
        }
        val storedValue = sharedPrefs.getString("theme_mode", "")
        return !storedValue.orEmpty().equals("TRON_AI", ignoreCase = true)
    }

    /**
     * Null means the key was never written; the getBoolean default is never used because contains
     * is checked first.
     */
    fun autoBlockEnabledSync(): Boolean? =
        if (sharedPrefs.contains("auto_block_enabled")) sharedPrefs.getBoolean("auto_block_enabled", true) else null

    /**
     * A blank stored level is reported as null, the same as a missing one.
     */
    fun spamProtectionLevelSync(): String? =
        sharedPrefs.getString("spam_protection_level", null)?.takeIf { it.isNotBlank() }

    /**
     * Follows the same null-for-unset rule as autoBlockEnabledSync.
     */
    fun blockInternationalCallsSync(): Boolean? =
        if (sharedPrefs.contains("block_international_calls")) sharedPrefs.getBoolean("block_international_calls", false) else null
    suspend fun setAutoLoudspeakerEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("auto_loudspeaker_enabled", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_LOUDSPEAKER_ENABLED] = enabled
        }
    }
    /**
     * Returns false when the value has never been set.
     */
    fun isAutoLoudspeakerEnabledSync(): Boolean = sharedPrefs.getBoolean("auto_loudspeaker_enabled", false)

    suspend fun setThemeMode(mode: String) {
        // Selecting TRON_AI keeps the previous non-TRON_AI mode as the base theme
        val preserveBase = if (mode.equals("TRON_AI", ignoreCase = true)) {
            // This read must happen before theme_mode is overwritten below, or a TRON_AI selection
            // would see itself as the previous mode.
            val previous = themeModeSync()
            previous.takeUnless { it.equals("TRON_AI", ignoreCase = true) }
        } else {
            mode
        }
        // Null only when TRON_AI is chosen while TRON_AI is already stored, so the existing base
        // survives. Example: DARK sets base DARK, then TRON_AI keeps base DARK, then TRON_AI again
        // leaves it untouched.
        if (preserveBase != null) {
            sharedPrefs.edit().putString("theme_mode_base", preserveBase).apply()
            context.dataStore.edit { prefs ->
                prefs[Keys.THEME_BASE_MODE] = preserveBase
            }
        }
        sharedPrefs.edit().putString("theme_mode", mode).apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.THEME_MODE] = mode
        }
        // Runs on every theme change, not only for TRON_AI. The flag passed tells
        // AiAssistantDefaults.answerGiven whether TRON_AI was picked.
        val answer = AiAssistantDefaults.answerGiven(mode.equals("TRON_AI", ignoreCase = true))
        writeTronAiAnswer(answer)
    }

    /**
     * Both colors go through one SharedPreferences editor and one DataStore edit, so each store
     * updates them together. The hex strings are stored exactly as given.
     */
    suspend fun setCustomColors(primaryHex: String, secondaryHex: String) {
        sharedPrefs.edit()
            .putString("custom_primary_color_hex", primaryHex)
            .putString("custom_secondary_color_hex", secondaryHex)
            .apply()
        context.dataStore.edit { prefs ->
            prefs[Keys.CUSTOM_PRIMARY_COLOR_HEX] = primaryHex
            prefs[Keys.CUSTOM_SECONDARY_COLOR_HEX] = secondaryHex
        }
    }

    suspend fun setAutoBlockEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("auto_block_enabled", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[AUTO_BLOCK_ENABLED_KEY] = enabled
        }
    }

    suspend fun setSpamProtectionLevel(level: String) {
        sharedPrefs.edit().putString("spam_protection_level", level).apply()
        context.dataStore.edit { prefs ->
            prefs[SPAM_PROTECTION_LEVEL_KEY] = level
        }
    }

    suspend fun setBlockInternationalCalls(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("block_international_calls", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[BLOCK_INTERNATIONAL_CALLS_KEY] = enabled
        }
    }

    suspend fun setBlockedNamePatterns(patterns: Set<String>) {
        sharedPrefs.edit().putStringSet("blocked_name_patterns_set", patterns).apply()
        // DataStore keeps the set as one string, e.g. {"spam","promo"} becomes "spam,promo", in
        // the set's iteration order.
        context.dataStore.edit { prefs ->
            prefs[BLOCKED_NAME_PATTERNS_KEY] = patterns.joinToString(",")
        }
    }

    suspend fun setBlockedPrefixes(prefixes: Set<String>) {
        sharedPrefs.edit().putStringSet("blocked_prefixes_set", prefixes).apply()
        context.dataStore.edit { prefs ->
            prefs[BLOCKED_PREFIXES_KEY] = prefixes.joinToString(",")
        }
    }

    suspend fun addBlockedPrefix(prefix: String) {
        val cleanPrefix = prefix.trim()
        if (cleanPrefix.isBlank()) return
        
        // Update SharedPrefs
        val currentSet = sharedPrefs.getStringSet("blocked_prefixes_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentSet.add(cleanPrefix)
        sharedPrefs.edit().putStringSet("blocked_prefixes_set", currentSet).apply()
        
        context.dataStore.edit { prefs ->
            val currentRaw = prefs[BLOCKED_PREFIXES_KEY] ?: ""
            val currentList = currentRaw.split(",").filter { it.isNotBlank() }.toMutableSet()
            if (currentList.add(cleanPrefix)) {
                prefs[BLOCKED_PREFIXES_KEY] = currentList.joinToString(",")
            }
        }
    }

    suspend fun removeBlockedPrefix(prefix: String) {
        // Blank input is not rejected here, but a blank prefix never matches in DataStore because
        // blank pieces are filtered out when splitting.
        val cleanPrefix = prefix.trim()
        
        // Update SharedPrefs
        val currentSet = sharedPrefs.getStringSet("blocked_prefixes_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentSet.remove(cleanPrefix)
        sharedPrefs.edit().putStringSet("blocked_prefixes_set", currentSet).apply()

        context.dataStore.edit { prefs ->
            val currentRaw = prefs[BLOCKED_PREFIXES_KEY] ?: ""
            val currentList = currentRaw.split(",").filter { it.isNotBlank() }.toMutableSet()
            // The string is rewritten only when remove returns true, so an absent prefix causes no
            // DataStore change.
            if (currentList.remove(cleanPrefix)) {
                prefs[BLOCKED_PREFIXES_KEY] = currentList.joinToString(",")
            }
        }
    }

    suspend fun setLogVerificationWindowSeconds(seconds: Int) {
        sharedPrefs.edit().putInt("log_verification_window_seconds", seconds).apply()
        context.dataStore.edit { prefs ->
            prefs[LOG_VERIFICATION_WINDOW_KEY] = seconds
        }
    }

    suspend fun addBlockedNamePattern(pattern: String) {
        // The blank check comes before trimming, so "  " is rejected and " spam " is stored as
        // "spam" in both stores.
        if (pattern.isBlank()) return
        
        // Update SharedPrefs
        val currentSet = sharedPrefs.getStringSet("blocked_name_patterns_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentSet.add(pattern.trim())
        sharedPrefs.edit().putStringSet("blocked_name_patterns_set", currentSet).apply()

        context.dataStore.edit { prefs ->
            val currentRaw = prefs[BLOCKED_NAME_PATTERNS_KEY] ?: ""
            val currentList = currentRaw.split(",").filter { it.isNotBlank() }.toMutableSet()
            if (currentList.add(pattern.trim())) {
                prefs[BLOCKED_NAME_PATTERNS_KEY] = currentList.joinToString(",")
            }
        }
    }

    suspend fun setCallerRingtoneUri(uri: String) {
        sharedPrefs.edit().putString("caller_ringtone_uri", uri).apply()
        context.dataStore.edit { prefs ->
            prefs[CALLER_RINGTONE_URI_KEY] = uri
        }
    }

    /**
     * Shared preferences apply() updates its in-memory map at once and writes to disk later, so
     * synchronous readers see the new URI immediately. The data store edit then suspends until its
     * own write completes. If that edit throws, the shared-preferences copy has already changed.
     */
    suspend fun setSmsRingtoneUri(uri: String) {
        sharedPrefs.edit().putString("sms_ringtone_uri", uri).apply()
        context.dataStore.edit { preferences ->
            preferences[SMS_RINGTONE_URI] = uri
        }
    }

    suspend fun setNotificationRingtoneUri(uri: String) {
        sharedPrefs.edit().putString("notification_ringtone_uri", uri).apply()
        context.dataStore.edit { preferences ->
            preferences[NOTIFICATION_RINGTONE_URI] = uri
        }
    }

    suspend fun setAlarmRingtoneUri(uri: String) {
        sharedPrefs.edit().putString("alarm_ringtone_uri", uri).apply()
        context.dataStore.edit { preferences ->
            preferences[ALARM_RINGTONE_URI] = uri
        }
    }

    /**
     * Only the data store is written, so this flag has no shared-preferences copy, and a missing
     * key reads as true.
     */
    suspend fun setShowWhenLockedEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("show_when_locked_enabled", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[SHOW_WHEN_LOCKED_ENABLED] = enabled
        }
    }

    suspend fun setUserProfileName(name: String) {
        sharedPrefs.edit().putString("user_profile_name", name).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_NAME] = name
        }
        // Reached only after both stores are written, so if the data store edit throws,
        // CallerNameRules is not given the name.
        CallerNameRules.rememberAccountHolderName(name)
    }

    suspend fun setUserProfilePhone(phone: String) {
        sharedPrefs.edit().putString("user_profile_phone", phone).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_PHONE] = phone
        }
        CallerNameRules.rememberAccountHolderPhone(phone)
    }

    suspend fun setUserProfileCountryCode(code: String) {
        sharedPrefs.edit().putString("user_profile_country_code", code).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_COUNTRY_CODE] = code
        }
    }

    suspend fun setUserProfileCountryIso(iso: String) {
        // Uppercases with the locale-invariant uppercase() and then trims, so " gb " is stored as
        // "GB". The same cleaned value goes to both stores.
        val clean = iso.uppercase().trim()
        sharedPrefs.edit().putString("user_profile_country_iso", clean).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_COUNTRY_ISO] = clean
        }
    }

    suspend fun setUserProfileEmail(email: String) {
        sharedPrefs.edit().putString("user_profile_email", email).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_EMAIL] = email
        }
    }

    // Alias for isEmailLocked
    val isUserEmailLocked: Flow<Boolean> get() = isEmailLocked

    /**
     * setUserEmailLocked delegates here, so both names write the same shared-preferences flag read
     * by isEmailLockedSync and the data store flag behind isEmailLocked.
     */
    suspend fun setEmailLocked(locked: Boolean) {
        sharedPrefs.edit().putBoolean("user_email_locked", locked).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_EMAIL_LOCKED] = locked
        }
    }

    // Alias for setEmailLocked
    suspend fun setUserEmailLocked(locked: Boolean) = setEmailLocked(locked)

    // Synchronous reads from shared preferences
    val isEmailLockedSync: Boolean get() = sharedPrefs.getBoolean("user_email_locked", false)
    /**
     * A null from getString becomes an empty string, matching the data store flow's default for a
     * missing email.
     */
    val userProfileEmailSync: String get() = sharedPrefs.getString("user_profile_email", "") ?: ""

    /**
     * Bio is stored as given, with no trimming and no null case.
     */
    suspend fun setUserProfileBio(bio: String) {
        sharedPrefs.edit().putString("user_profile_bio", bio).apply()
        context.dataStore.edit { it[USER_PROFILE_BIO] = bio }
    }

    /**
     * A null avatar removes the key from both stores, because a null passed to putString removes
     * that shared preferences entry and the data store cannot hold null.
     */
    suspend fun setUserProfileAvatar(avatar: String?) {
        sharedPrefs.edit().putString("user_profile_avatar", avatar).apply()
        context.dataStore.edit {
            if (avatar == null) it.remove(USER_PROFILE_AVATAR)
            else it[USER_PROFILE_AVATAR] = avatar
        }
    }

    suspend fun setUserProfileBusiness(business: String?) {
        sharedPrefs.edit().putString("user_profile_business", business).apply()
        context.dataStore.edit {
            if (business == null) it.remove(USER_PROFILE_BUSINESS)
            else it[USER_PROFILE_BUSINESS] = business
        }
    }

    /**
     * These read shared preferences only and return "" when the key is missing; the elvis covers a
     * null that getString may return.
     */
    fun getUserProfileNameSync(): String = sharedPrefs.getString("user_profile_name", "") ?: ""
    fun getUserProfilePhoneSync(): String = sharedPrefs.getString("user_profile_phone", "") ?: ""
    fun getUserProfileBusinessSync(): String = sharedPrefs.getString("user_profile_business", "") ?: ""
    @JvmName("getUserProfileEmailSyncReader") fun getUserProfileEmailSync(): String = userProfileEmailSync

    // The profile fields as flows, for callers that read them through a getter.
    @JvmName("getUserProfileNameReader") fun getUserProfileName(): Flow<String?> = userProfileName
    @JvmName("getUserProfileHandleReader") fun getUserProfileHandle(): Flow<String?> = userProfileHandle
    @JvmName("getUserProfilePhoneReader") fun getUserProfilePhone(): Flow<String?> = userProfilePhone
    @JvmName("getUserProfileEmailReader") fun getUserProfileEmail(): Flow<String?> = userProfileEmail

    /**
     * Links are serialized once, so both stores receive the identical JSON string.
     */
    suspend fun setUserProfileLinks(links: List<com.example.util.ProfileLinkItem>) {
        val json = com.example.util.ProfileLinksHelper.toJson(links)
        sharedPrefs.edit().putString("user_profile_links_json", json).apply()
        context.dataStore.edit { it[USER_PROFILE_LINKS_JSON] = json }
    }

    suspend fun setUserProfileHandle(handle: String) {
        // Trims, lowercases, then drops every character outside a-z, 0-9, dot, underscore and
        // hyphen, so "  Jo.Doe!@X " is stored as "jo.doex". Input made only of other characters is
        // stored as "".
        val sanitized = handle.trim().lowercase().replace(Regex("[^a-z0-9._-]"), "")
        sharedPrefs.edit().putString("user_profile_handle", sanitized).apply()
        context.dataStore.edit { it[USER_PROFILE_HANDLE] = sanitized }
    }

    suspend fun setUserProfilePhotoUrl(photoUrl: String) {
        // The trimmed value is stored even when empty, so a blank URL leaves the key present
        // rather than removing it.
        val value = photoUrl.trim()
        sharedPrefs.edit().putString("user_profile_photo_url", value).apply()
        context.dataStore.edit { it[USER_PROFILE_PHOTO_URL] = value }
    }

    suspend fun setUserProfileCoverPhotoUrl(coverPhotoUrl: String) {
        val value = coverPhotoUrl.trim()
        sharedPrefs.edit().putString("user_profile_cover_photo_url", value).apply()
        context.dataStore.edit { it[USER_PROFILE_COVER_PHOTO_URL] = value }
    }

    suspend fun setUserProfileGalleryJson(galleryJson: String) {
        // The gallery JSON is only trimmed here; it is neither parsed nor validated.
        val value = galleryJson.trim()
        sharedPrefs.edit().putString("user_profile_gallery_json", value).apply()
        context.dataStore.edit { it[USER_PROFILE_GALLERY_JSON] = value }
    }

    suspend fun setUserProfilePublished(isPublished: Boolean) {
        sharedPrefs.edit().putBoolean("user_profile_is_published", isPublished).apply()
        context.dataStore.edit { it[USER_PROFILE_IS_PUBLISHED] = isPublished }
    }

    /**
     * Unlike userProfileIsPublished, this reads shared preferences, and it also defaults to false
     * when the key is unset.
     */
    fun isUserProfilePublishedSync(): Boolean = sharedPrefs.getBoolean("user_profile_is_published", false)

    /**
     * The order matches the other setters: shared preferences first, then the data store.
     */
    suspend fun setMarketplaceProviderEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("marketplace_provider_enabled", enabled).apply()
        context.dataStore.edit { it[MARKETPLACE_PROVIDER_ENABLED] = enabled }
    }

    /**
     * Reads only shared prefs, and no setter here writes this key. It returns false unless other
     * code has stored it.
     */
    fun isMarketplaceProviderEnabledSync(): Boolean { return sharedPrefs.getBoolean("marketplace_provider_enabled", false) }
    /**
     * The shared-prefs write is applied before the dataStore edit suspends.
     * getMarketplaceProviderSkillsSync therefore sees the new value even while the edit is still
     * pending.
     */
    suspend fun setMarketplaceProviderSkills(skills: String) { sharedPrefs.edit().putString("marketplace_provider_skills", skills).apply(); context.dataStore.edit { it[MARKETPLACE_PROVIDER_SKILLS] = skills } }
    fun getMarketplaceProviderSkillsSync(): String { return sharedPrefs.getString("marketplace_provider_skills", "") ?: "" }
    /**
     * Unlike most setters, this one writes only to dataStore. The flow falls back to 10.0 km when
     * the key was never set.
     */
    suspend fun setMarketplaceServiceRadiusKm(radius: Double) { context.dataStore.edit { it[MARKETPLACE_SERVICE_RADIUS_KM] = radius } }
    suspend fun setUserProfileSlugLastChangedAt(timestamp: Long) { sharedPrefs.edit().putLong("user_profile_slug_last_changed_at", timestamp).apply(); context.dataStore.edit { it[USER_PROFILE_SLUG_LAST_CHANGED_AT] = timestamp } }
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
    suspend fun setDefaultCallingSim(simChoice: String) { sharedPrefs.edit().putString("default_calling_sim", simChoice).apply(); context.dataStore.edit { it[DEFAULT_CALLING_SIM] = simChoice } }
    suspend fun setAutoSaveBusinessLogsEnabled(enabled: Boolean) { sharedPrefs.edit().putBoolean("auto_save_business_logs_enabled", enabled).apply(); context.dataStore.edit { it[AUTO_SAVE_BUSINESS_LOGS_ENABLED] = enabled } }
    suspend fun setAutoSaveCallLogNumbersEnabled(enabled: Boolean) { sharedPrefs.edit().putBoolean("auto_save_call_log_numbers", enabled).apply(); context.dataStore.edit { it[AUTO_SAVE_CALL_LOG_NUMBERS_ENABLED] = enabled } }

    /**
     * Shares its default of true with the flow, so both readers agree when the flag was never
     * set.
     */
    fun isAutoSaveCallLogNumbersEnabledSync(): Boolean { return sharedPrefs.getBoolean("auto_save_call_log_numbers", true) }
    /** The work-lead auto-save setting as its setter stored it; on, as the flow reads it, until switched off (AutoSaveToggle). */
    fun isAutoSaveBusinessLogsEnabledSync(): Boolean { return sharedPrefs.getBoolean("auto_save_business_logs_enabled", true) }
    suspend fun setBusinessClientIdPattern(pattern: String) { sharedPrefs.edit().putString("business_client_id_pattern", pattern).apply(); context.dataStore.edit { it[BUSINESS_CLIENT_ID_PATTERN] = pattern } }
    suspend fun setAutoBackupProfileEnabled(enabled: Boolean) { sharedPrefs.edit().putBoolean("auto_backup_profile_enabled", enabled).apply(); context.dataStore.edit { it[AUTO_BACKUP_PROFILE_ENABLED] = enabled } }
    suspend fun setAutoBackupContactsEnabled(enabled: Boolean) { sharedPrefs.edit().putBoolean("auto_backup_contacts_enabled", enabled).apply(); context.dataStore.edit { it[AUTO_BACKUP_CONTACTS_ENABLED] = enabled } }

    /**
     * Like the other Sync getters, it reads only the value the setter put into shared prefs.
     */
    fun isAutoBackupContactsEnabledSync(): Boolean { return sharedPrefs.getBoolean("auto_backup_contacts_enabled", false) }

    /**
     * DataStore keys; their .name strings also serve as the shared-prefs keys, so one name
     * addresses the same setting in both stores.
     */
    private val KEY_AUTO_BACKUP_PROFILE_ENABLED = booleanPreferencesKey("auto_backup_profile_enabled")
    private val KEY_CONTACTS_BACKUP_CONSENT_GRANTED = booleanPreferencesKey("contacts_backup_consent_granted")
    private val KEY_CONTACTS_BACKUP_CONSENT_SCOPE = stringPreferencesKey("contacts_backup_consent_scope")
    private val KEY_CALL_BACKUP_SYNC_ENABLED = booleanPreferencesKey("call_backup_sync_enabled")
    private val KEY_BUSINESS_MODE_ENABLED = booleanPreferencesKey("business_mode_enabled")
    private val KEY_SHOW_RATINGS_AND_REVIEWS_COUNT = booleanPreferencesKey("show_ratings_and_reviews_count")
    private val KEY_DEFAULT_TAB_BUSINESS = booleanPreferencesKey("default_tab_business_enabled")
    private val KEY_SHOW_WHATSAPP_ACTIONS = booleanPreferencesKey("show_whatsapp_actions_enabled")
    private val KEY_SHOW_CONTACT_TAGS = booleanPreferencesKey("show_contact_tags_enabled")
    private val KEY_SHOW_CLOUD_LOOKUP = booleanPreferencesKey("show_cloud_lookup_enabled")

    /**
     * Reads shared prefs only and is false when the key was never written.
     */
    fun isAutoBackupProfileEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_AUTO_BACKUP_PROFILE_ENABLED.name, false)
    }

    /**
     * Downgrades or drops the requested scope by the disclosure state, then writes the result to
     * both stores. For example, a scope with contacts and profile and no accepted disclosure is
     * stored as PROFILE; a contacts-only scope in that state is dropped entirely.
     */
    suspend fun setContactsBackupConsent(scope: ContactsBackupConsentScope) {
        val accepted = ContactsDisclosureConsent.isAccepted(context.applicationContext)
        // Without the contacts disclosure accepted, only the profile part of the scope is kept
        val shouldPersistContacts = !scope.includesContacts || accepted
        // Kept as requested when it has no contacts part or the disclosure was accepted; otherwise
        // only PROFILE survives, and only if the scope had a profile part.
        val persistedScope = if (shouldPersistContacts) {
            scope
        } else if (scope.includesProfile) {
            ContactsBackupConsentScope.PROFILE
        } else {
            null
        }
        // On null nothing is written, so any consent stored earlier stays as it was.
        persistedScope ?: return

        // Granted and scope are written in one editor so a Sync reader never sees one without the
        // other.
        sharedPrefs
            .edit()
            .putBoolean(KEY_CONTACTS_BACKUP_CONSENT_GRANTED.name, true)
            .putString(KEY_CONTACTS_BACKUP_CONSENT_SCOPE.name, persistedScope.name)
            .apply()

        context.dataStore.edit { preferences ->
            preferences[KEY_CONTACTS_BACKUP_CONSENT_GRANTED] = true
            preferences[KEY_CONTACTS_BACKUP_CONSENT_SCOPE] = persistedScope.name
        }
    }

    /**
     * Shared prefs keeps an explicit false while DataStore removes its keys; both read back as
     * false and a null scope through their own defaults.
     */
    suspend fun clearContactsBackupConsent() {
        sharedPrefs
            .edit()
            .putBoolean(KEY_CONTACTS_BACKUP_CONSENT_GRANTED.name, false)
            .remove(KEY_CONTACTS_BACKUP_CONSENT_SCOPE.name)
            .apply()

        context.dataStore.edit { preferences ->
            preferences.remove(KEY_CONTACTS_BACKUP_CONSENT_GRANTED)
            preferences.remove(KEY_CONTACTS_BACKUP_CONSENT_SCOPE)
        }
    }

    fun isContactsBackupConsentGrantedSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_CONTACTS_BACKUP_CONSENT_GRANTED.name, false)
    }

    /**
     * getString yields null when no scope is stored, and that null is passed straight to
     * fromStoredName.
     */
    fun getContactsBackupConsentScopeSync(): ContactsBackupConsentScope? {
        return ContactsBackupConsentScope.fromStoredName(
            sharedPrefs.getString(KEY_CONTACTS_BACKUP_CONSENT_SCOPE.name, null)
        )
    }

    suspend fun setCallBackupSyncEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_CALL_BACKUP_SYNC_ENABLED.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_CALL_BACKUP_SYNC_ENABLED] = enabled
        }
    }

    suspend fun setBusinessModeEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_BUSINESS_MODE_ENABLED.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_BUSINESS_MODE_ENABLED] = enabled
        }
    }

    suspend fun setShowRatingsAndReviewsCount(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_SHOW_RATINGS_AND_REVIEWS_COUNT.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_RATINGS_AND_REVIEWS_COUNT] = enabled
        }
    }

    fun isShowRatingsAndReviewsCountSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_SHOW_RATINGS_AND_REVIEWS_COUNT.name, true)
    }

    suspend fun setDefaultTabBusinessEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_DEFAULT_TAB_BUSINESS.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_DEFAULT_TAB_BUSINESS] = enabled
        }
    }

    fun isDefaultTabBusinessEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_DEFAULT_TAB_BUSINESS.name, false)
    }

    suspend fun setWhatsAppActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_SHOW_WHATSAPP_ACTIONS.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_WHATSAPP_ACTIONS] = enabled
        }
    }

    fun isWhatsAppActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_SHOW_WHATSAPP_ACTIONS.name, true)
    }

    suspend fun setContactTagsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_SHOW_CONTACT_TAGS.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_CONTACT_TAGS] = enabled
        }
    }

    fun isContactTagsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_SHOW_CONTACT_TAGS.name, true)
    }

    suspend fun setCloudLookupEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_SHOW_CLOUD_LOOKUP.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_CLOUD_LOOKUP] = enabled
        }
    }

    fun isCloudLookupEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_SHOW_CLOUD_LOOKUP.name, true)
    }

    /**
     * The same key is written to both stores; the blocking getter below reads only
     * SharedPreferences.
     */
    suspend fun setQuickActionsEnabled(enabled: Boolean) {
        sharedPrefs
            .edit()
            .putBoolean("show_quick_actions_enabled", enabled)
            .apply()
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("show_quick_actions_enabled")] = enabled
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isQuickActionsEnabledSync(): Boolean =
        sharedPrefs.getBoolean("show_quick_actions_enabled", true)

    suspend fun setFavoriteActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("show_favorite_actions_enabled", enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("show_favorite_actions_enabled")] = enabled
        }
    }

    fun isFavoriteActionsEnabledSync(): Boolean =
        sharedPrefs.getBoolean("show_favorite_actions_enabled", true)

    /** Maps the phone's digits to a category. */
    suspend fun setFavoriteCategory(phone: String, category: String) {
        // Non-digits are dropped, so "+1 (555) 010-0000" and "15550100000" share one key. Input
        // with no digits, or a blank category, returns without writing or syncing.
        val phoneDigits = phone.filter { it.isDigit() }
        if (phoneDigits.isBlank()) return
        val value = category.trim()
        if (value.isBlank()) return

        // Serialized read-modify-write of the parse → put → set block.
        favoriteCategoryWriteLock.withLock {
            val current = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
            // A stored value that is not valid JSON is replaced by an empty object, so the new
            // entry is kept and every earlier entry is discarded.
            val json = try {
                JSONObject(current)
            } catch (e: Exception) {
                JSONObject()
            }
            // put overwrites any existing entry for the same digits, so each number holds one
            // category.
            json.put(phoneDigits, value)
            val jsonStr = json.toString()

            sharedPrefs.edit().putString("favorite_categories_json", jsonStr).apply()
            context.dataStore.edit { preferences ->
                preferences[stringPreferencesKey("favorite_categories_json")] = jsonStr
            }
        }
        // Cloud mirror runs outside the lock.
        pendingSync.enqueueFavouriteCategory(phoneDigits, value)
        // Reached only after both stores were written, because an exception inside the locked
        // block propagates before the enqueue.
        pendingSync.scheduleDrain(cloudPusher)
    }

    /**
     * A parse failure is logged and yields an empty map. Values are read with optString, which
     * falls back to "Others".
     */
    fun getFavoriteCategoriesMapSync(): Map<String, String> {
        val current = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
        val map = mutableMapOf<String, String>()
        try {
            val json = JSONObject(current)
            for (key in json.keys()) {
                map[key] = json.optString(key, "Others")
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
        return map
    }

    suspend fun addCustomFavoriteCategory(category: String) {
        val trimmed = category.trim()
        if (trimmed.isBlank()) return
        // toMutableSet copies the set before it is changed, because the set returned by
        // getStringSet must not be modified in place.
        val current = sharedPrefs
            .getStringSet("custom_favorite_categories", emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        current.add(trimmed)
        sharedPrefs
            .edit()
            .putStringSet("custom_favorite_categories", current)
            .apply()
        context.dataStore.edit { preferences ->
            preferences[stringSetPreferencesKey("custom_favorite_categories")] = current
        }
    }

    /**
     * Unlike adding, a blank name is not rejected; removing it leaves the set unchanged unless
     * that exact string was stored.
     */
    suspend fun removeCustomFavoriteCategory(category: String) {
        val trimmed = category.trim()
        val current = sharedPrefs
            .getStringSet("custom_favorite_categories", emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        current.remove(trimmed)

        sharedPrefs
            .edit()
            .putStringSet("custom_favorite_categories", current)
            .apply()
        context.dataStore.edit { preferences ->
            preferences[stringSetPreferencesKey("custom_favorite_categories")] = current
        }

        // Favorites that used the removed category fall back to "Others".
        val favCurrent = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
        // Example: with {"5550100":"Work"} and "Work" removed, the entry becomes "Others" and both
        // stores are rewritten. If no entry matched, nothing is written. A parse error is logged
        // and leaves favorites unchanged, but the set removal above has already been saved.
        try {
            val json = JSONObject(favCurrent)
            var changed = false
            for (key in json.keys()) {
                if (json.optString(key) == trimmed) {
                    json.put(key, "Others")
                    changed = true
                }
            }
            if (changed) {
                val jsonStr = json.toString()
                sharedPrefs.edit().putString("favorite_categories_json", jsonStr).apply()
                context.dataStore.edit { preferences ->
                    preferences[stringPreferencesKey("favorite_categories_json")] = jsonStr
                }
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }
    suspend fun renameCustomFavoriteCategory(oldName: String, newName: String) {
        val oldTrim = oldName.trim()
        val newTrim = newName.trim()
        // Nothing is written when either trimmed name is blank or the names differ only in case,
        // so renaming "Work" to "work" does nothing.
        if (oldTrim.isBlank() || newTrim.isBlank() || oldTrim.equals(newTrim, ignoreCase = true)) return

        // Update SharedPreferences custom_favorite_categories
        val currentSet = sharedPrefs.getStringSet("custom_favorite_categories", emptySet())?.toMutableSet() ?: mutableSetOf()
        // If the old name is missing, the new one is still added, and a name already in the set is
        // not duplicated.
        currentSet.remove(oldTrim)
        currentSet.add(newTrim)
        sharedPrefs.edit().putStringSet("custom_favorite_categories", currentSet).apply()
        // sharedPrefs is written before the DataStore, so the Sync readers see the new set at
        // once.
        context.dataStore.edit { it[CUSTOM_FAV_CATEGORIES_KEY] = currentSet }

        // Update favorite_categories_json
        val categoriesJson = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
        try {
            val json = org.json.JSONObject(categoriesJson)
            var changed = false
            // Every id linked to the old name is moved, so {"12":"Work","15":"Work"} renamed to
            // "Home" gives both ids "Home". This match is exact and case-sensitive, unlike the
            // guard above.
            for (key in json.keys()) {
                if (json.optString(key) == oldTrim) {
                    json.put(key, newTrim)
                    changed = true
                }
            }
            if (changed) {
                val updatedJson = json.toString()
                sharedPrefs.edit().putString("favorite_categories_json", updatedJson).apply()
                context.dataStore.edit { it[FAV_CATEGORIES_JSON_KEY] = updatedJson }
            }
        } catch (e: Exception) {
            // If the stored JSON cannot be parsed, it is left as it was, but the custom-set change
            // above has already been saved.
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    fun getCustomFavoriteCategoriesSync(): Set<String> {
        return sharedPrefs.getStringSet("custom_favorite_categories", emptySet()) ?: emptySet()
    }

    suspend fun restoreFavoriteCategories(categoriesMap: Map<String, String>, customCategories: Set<String>) {
        // Restoring merges into what is already stored. An empty map or an empty set leaves its
        // store unchanged.
        if (categoriesMap.isNotEmpty()) {
            val cachedJson = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
            val jsonObj = try {
                org.json.JSONObject(cachedJson)
            } catch (e: Exception) {
                // Cached text that cannot be parsed is replaced by an empty object, so the
                // restored entries become the whole map.
                org.json.JSONObject()
            }
            for ((ids, category) in categoriesMap) {
                // Only the digits of each key are kept
                val cleanedIds = ids.filter { it.isDigit() }
                if (cleanedIds.isNotBlank()) {
                    jsonObj.put(cleanedIds, category)
                }
            }
            val mapJson = jsonObj.toString()
            sharedPrefs.edit().putString("favorite_categories_json", mapJson).apply()
            context.dataStore.edit { it[FAV_CATEGORIES_JSON_KEY] = mapJson }
        }
        if (customCategories.isNotEmpty()) {
            val cached = sharedPrefs.getStringSet("custom_favorite_categories", emptySet())?.toMutableSet() ?: mutableSetOf()
            // Names are trimmed and blanks are dropped before they are added to the existing set.
            cached.addAll(customCategories.map { it.trim() }.filter { it.isNotBlank() })
            sharedPrefs.edit().putStringSet("custom_favorite_categories", cached).apply()
            context.dataStore.edit { it[CUSTOM_FAV_CATEGORIES_KEY] = cached }
        }
    }

    suspend fun setFavoriteCategoriesOrder(order: List<String>) {
        // For example, ["Work","Home"] is saved as that JSON array text.
        val orderJson = org.json.JSONArray(order).toString()
        sharedPrefs.edit().putString("favorite_categories_order", orderJson).apply()
        context.dataStore.edit { it[FAV_CATEGORIES_ORDER_KEY] = orderJson }
    }

    fun getFavoriteCategoriesOrderSync(): List<String> {
        val orderJson = sharedPrefs.getString("favorite_categories_order", null)
        // A missing or blank value gives an empty list. Text that cannot be parsed is logged and
        // also gives an empty list.
        if (orderJson.isNullOrBlank()) return emptyList()
        return try {
            val arr = org.json.JSONArray(orderJson)
            List(arr.length()) { i -> arr.getString(i) }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            emptyList()
        }
    }

    suspend fun setFavoriteCategoryColor(category: String, hexColor: String) {
        val cat = category.trim()
        if (cat.isBlank()) return
        val jsonStr = sharedPrefs.getString("favorite_category_colors_json", "{}") ?: "{}"
        try {
            val jsonObj = org.json.JSONObject(jsonStr)
            // Replaces any earlier color for the trimmed name. The color text is stored as given.
            jsonObj.put(cat, hexColor)
            val mapJson = jsonObj.toString()
            sharedPrefs.edit().putString("favorite_category_colors_json", mapJson).apply()
            context.dataStore.edit { it[FAV_CATEGORY_COLORS_JSON_KEY] = mapJson }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    fun getFavoriteCategoryColorSync(category: String): String? {
        val jsonStr = sharedPrefs.getString("favorite_category_colors_json", "{}") ?: "{}"
        return try {
            val jsonObj = org.json.JSONObject(jsonStr)
            val color = jsonObj.optString(category.trim(), "")
            // The lookup trims the name just as the setter does. A missing or blank color returns
            // null.
            if (color.isNotBlank()) color else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun setFavoriteCategoryOrder(category: String, orderedKeys: List<String>) {
        val cleanCategory = category.trim()
        // A blank or whitespace-only category is ignored, and the trimmed name becomes the JSON
        // key.
        if (cleanCategory.isBlank()) return
        favoriteCategoryOrderWriteLock.withLock {
            val savedJson = sharedPrefs.getString("favorite_category_order_json", "{}") ?: "{}"
            // If the stored JSON cannot be parsed, it is replaced by an empty object. One bad
            // value then discards every other category's saved order instead of blocking the save.
            val allOrders = try {
                JSONObject(savedJson)
            } catch (e: Exception) {
                JSONObject()
            }
            // put replaces any existing order for this category. For example, {"a":["x"]} with
            // category " b " and ["y"] becomes {"a":["x"],"b":["y"]}.
            allOrders.put(cleanCategory, JSONArray(orderedKeys))
            val nextJson = allOrders.toString()
            // apply writes to disk asynchronously but updates the in-memory shared preferences at
            // once, so getFavoriteCategoryOrdersSync sees the new value right away. The same
            // string then goes to DataStore.
            sharedPrefs.edit().putString("favorite_category_order_json", nextJson).apply()
            context.dataStore.edit { prefs ->
                prefs[FAVORITE_CATEGORY_ORDER_JSON_KEY] = nextJson
            }
        }
    }

    fun getFavoriteCategoryOrdersSync(): Map<String, List<String>> {
        val savedJson = sharedPrefs.getString("favorite_category_order_json", null) ?: "{}"
        return readFavoriteCategoryOrders(savedJson)
    }

    /**
     * Turns the stored JSON object into a map, trimming each key and dropping blank ones. A
     * category is left out if its value is not an array or its array has no non-blank entries. For
     * {"a":[" x ",""],"b":"s","c":[""]} the result is {a=[x]}. Any parse error is logged and
     * yields an empty map.
     */
    internal fun readFavoriteCategoryOrders(savedJson: String): Map<String, List<String>> {
        if (savedJson.isBlank()) return emptyMap()
        return try {
            val root = JSONObject(savedJson)
            val orders = mutableMapOf<String, List<String>>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val category = keys.next()
                val array = root.optJSONArray(category) ?: continue
                val orderedKeys = mutableListOf<String>()
                for (index in 0 until array.length()) {
                    val key = array.optString(index, "").trim()
                    if (key.isNotBlank()) orderedKeys.add(key)
                }
                if (orderedKeys.isNotEmpty()) {
                    orders[category] = orderedKeys
                }
            }
            orders
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            emptyMap()
        }
    }

    suspend fun setCustomTagsOrder(order: List<String>) {
        // Both stores receive identical JSON, so customTagsOrder and getCustomTagsOrderSync agree
        // after this call.
        val json = JSONArray(order).toString()
        sharedPrefs.edit().putString("custom_tags_order", json).apply()
        context.dataStore.edit { prefs -> prefs[CUSTOM_TAGS_ORDER_JSON_KEY] = json }
    }

    fun getCustomTagsOrderSync(): List<String> {
        val jsonStr = sharedPrefs.getString("custom_tags_order", null)
        if (jsonStr.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            emptyList()
        }
    }

    suspend fun hideTag(tag: String) {
        val trimmedTag = tag.trim()
        // toMutableSet copies the set returned by getStringSet, so that set is never modified in
        // place.
        val current = sharedPrefs.getStringSet("hidden_tags_set", emptySet())?.toMutableSet() ?: mutableSetOf()
        current.add(trimmedTag)
        sharedPrefs.edit().putStringSet("hidden_tags_set", current).apply()
        // The DataStore set is updated from its own current value, not from the shared-preferences
        // copy, so each store adds the tag to whatever it already holds.
        context.dataStore.edit { prefs ->
            val updated = prefs[HIDDEN_TAGS_SET_KEY]?.toMutableSet() ?: mutableSetOf()
            updated.add(trimmedTag)
            prefs[HIDDEN_TAGS_SET_KEY] = updated
        }
    }

    suspend fun unhideAllTags() {
        // The keys are removed rather than set to empty sets, so both readers fall back to their
        // empty defaults.
        sharedPrefs.edit().remove("hidden_tags_set").apply()
        context.dataStore.edit { prefs ->
            prefs.remove(HIDDEN_TAGS_SET_KEY)
        }
    }

    suspend fun setNotesTemplatesOrder(templates: List<String>) {
        val json = JSONArray(templates).toString()
        sharedPrefs.edit().putString("notes_templates_order", json).apply()
        context.dataStore.edit { prefs -> prefs[NOTES_TEMPLATES_ORDER_JSON_KEY] = json }
    }

    suspend fun setNotesTemplateColor(template: String, hexColor: String) {
        val templateName = template.trim()
        if (templateName.isBlank()) return
        val currentJson = sharedPrefs.getString("notes_templates_colors_json", "{}") ?: "{}"
        // A parse failure of the stored colors JSON is logged, and neither store is written.
        try {
            val colors = JSONObject(currentJson)
            // put overwrites any existing color for the same trimmed template name, and hexColor
            // is stored as given.
            colors.put(templateName, hexColor)
            val nextJson = colors.toString()
            sharedPrefs.edit().putString("notes_templates_colors_json", nextJson).apply()
            context.dataStore.edit { prefs -> prefs[NOTES_TEMPLATES_COLORS_JSON_KEY] = nextJson }
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    suspend fun deleteNotesTemplate(template: String) {
        val templateName = template.trim()
        // Starts from the shared-preferences order, so when nothing is saved it removes from the
        // four defaults. remove drops only the first equal entry. Deleting the only saved template
        // stores [], which both readers turn back into the defaults.
        val current = getNotesTemplatesOrderSync().toMutableList()
        current.remove(templateName)
        setNotesTemplatesOrder(current)
    }

    /**
     * Follows notesTemplatesOrder but reads the shared-preferences copy, with the same fallbacks
     * to defaultNotesTemplates.
     */
    fun getNotesTemplatesOrderSync(): List<String> {
        val jsonStr = sharedPrefs.getString("notes_templates_order", null)
        if (jsonStr.isNullOrBlank()) return defaultNotesTemplates
        return try {
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            if (list.isEmpty()) defaultNotesTemplates else list
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            defaultNotesTemplates
        }
    }
    
    /**
     * These strings are used both as SharedPreferences key names and, wrapped by
     * booleanPreferencesKey, as DataStore keys. Renaming one strands any value already saved under
     * the old name in both stores.
     */
    private val SHOW_COMMENT_ACTIONS_ENABLED_KEY = "show_comment_actions_enabled"
    private val SHOW_NOTES_ACTIONS_ENABLED_KEY = "show_notes_actions_enabled"
    private val SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY = "show_files_vault_actions_enabled"
    private val SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY = "show_google_meet_actions_enabled"
    private val SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY = "show_rate_review_actions_enabled"
    private val CALL_ACTION_DRAWER_ENABLED_KEY = "call_action_drawer_enabled"
    private val SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY = "show_follow_up_actions_enabled"
    private val SHOW_PIN_ACTIONS_ENABLED_KEY = "show_pin_actions_enabled"
    private val SHOW_COPY_ACTION_ENABLED_KEY = "show_copy_action_enabled"
    private val COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY = "collapsible_action_icons_enabled"

    // Each setter writes the value to SharedPreferences for synchronous reads and mirrors it into the DataStore.
    suspend fun setCommentActionsEnabled(enabled: Boolean) {
        // SharedPreferences apply() changes the in-memory value at once and writes to disk later,
        // so a Sync getter called right after sees the new value. The DataStore edit suspends
        // until it is written. If it throws, the exception reaches the caller after
        // SharedPreferences has already changed, and the two stores differ until the next
        // successful set.
        sharedPrefs.edit().putBoolean(SHOW_COMMENT_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_COMMENT_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    /**
     * Falls back to true when the key was never written, so a fresh install shows comment actions.
     */
    fun isCommentActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_COMMENT_ACTIONS_ENABLED_KEY, true)
    }

    suspend fun setNotesActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_NOTES_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_NOTES_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    /**
     * Reads SharedPreferences without suspending, for callers that cannot wait on the Flow.
     */
    fun isNotesActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_NOTES_ACTIONS_ENABLED_KEY, true)
    }

    suspend fun setFilesVaultActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isFilesVaultActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY, true)
    }

    suspend fun setGoogleMeetActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isGoogleMeetActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY, true)
    }

    suspend fun setRateReviewActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isRateReviewActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY, true)
    }

    /**
     * Follows the same two-store order as the other setters: SharedPreferences first, then the
     * suspending DataStore edit.
     */
    suspend fun setCallActionDrawerEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(CALL_ACTION_DRAWER_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(CALL_ACTION_DRAWER_ENABLED_KEY)] = enabled
        }
    }

    fun isCallActionDrawerEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(CALL_ACTION_DRAWER_ENABLED_KEY, false)
    }

    suspend fun setFollowUpActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isFollowUpActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY, true)
    }

    suspend fun setPinActionsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_PIN_ACTIONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_PIN_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isPinActionsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_PIN_ACTIONS_ENABLED_KEY, true)
    }

    suspend fun setCopyActionEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(SHOW_COPY_ACTION_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_COPY_ACTION_ENABLED_KEY)] = enabled
        }
    }

    fun isCopyActionEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(SHOW_COPY_ACTION_ENABLED_KEY, true)
    }

    suspend fun setCollapsibleActionIconsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY, enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY)] = enabled
        }
    }

    /**
     * The false default here has to stay equal to the one in collapsibleActionIconsEnabled.
     * Otherwise a never-set value reads differently depending on which getter is used.
     */
    fun isCollapsibleActionIconsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY, false)
    }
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

    suspend fun setSimVerified(verified: Boolean) {
        // SharedPreferences apply() updates the in-memory copy at once, so Sync readers see the
        // new value before the suspending DataStore edit finishes. If the DataStore edit throws,
        // the SharedPreferences value has already changed.
        sharedPrefs.edit().putBoolean("is_sim_verified", verified).apply()
        context.dataStore.edit { it[PreferencesKeys.IS_SIM_VERIFIED] = verified }
    }

    suspend fun setSimVerifiedSlot(slot: Int) {
        sharedPrefs.edit().putInt("sim_verified_slot", slot).apply()
        context.dataStore.edit { it[PreferencesKeys.SIM_VERIFIED_SLOT] = slot }
    }

    suspend fun setSimVerifiedCarrier(carrier: String) {
        sharedPrefs.edit().putString("sim_verified_carrier", carrier).apply()
        context.dataStore.edit { it[PreferencesKeys.SIM_VERIFIED_CARRIER] = carrier }
    }

    suspend fun setVoiceCallerAnnouncementEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("voice_caller_announcement_enabled", enabled).apply()
        context.dataStore.edit { it[PreferencesKeys.VOICE_CALLER_ANNOUNCEMENT_ENABLED] = enabled }
    }

    /**
     * Reads from SharedPreferences rather than the DataStore, so it reflects a setter's first
     * write even while the DataStore edit is still pending.
     */
    fun isVoiceCallerAnnouncementEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("voice_caller_announcement_enabled", true)
    }

    suspend fun setIsStaffDeviceMode(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("is_staff_device_mode", enabled).apply()
        context.dataStore.edit { it[PreferencesKeys.IS_STAFF_DEVICE_MODE] = enabled }
    }

    fun getBusinessOrganizationTypeSync(): String = "ORG"

    // The organization type is always stored as "ORG", whatever is passed in.
    suspend fun setBusinessOrganizationType(type: String) {
        sharedPrefs.edit().putString("business_organization_type", "ORG").apply()
        context.dataStore.edit { it[PreferencesKeys.BUSINESS_ORGANIZATION_TYPE] = "ORG" }
    }

    /**
     * Matching ignores case, and only the two staff words count as staff. For example, "employee"
     * gives "STAFF", while "Manager", an empty string or a missing key give "OWNER".
     */
    fun getBusinessOrgRoleSync(): String {
        val role = sharedPrefs.getString("business_org_role", "OWNER").orEmpty()
        return if (role.equals("STAFF", ignoreCase = true) || role.equals("EMPLOYEE", ignoreCase = true)) "STAFF" else "OWNER"
    }

    fun isBusinessRoleLockedSync(): Boolean {
        return sharedPrefs.getBoolean("business_role_locked", false)
    }

    suspend fun setBusinessRoleLocked(locked: Boolean) {
        sharedPrefs.edit().putBoolean("business_role_locked", locked).apply()
        context.dataStore.edit { it[PreferencesKeys.BUSINESS_ROLE_LOCKED] = locked }
    }

    /**
     * Returns true when either check passes. For example, with staff mode false and a stored role
     * of "Employee", the result is true. With staff mode false and no role stored, the default
     * "OWNER" gives false.
     */
    fun isStaffAccessSync(): Boolean {
        val isStaffMode = sharedPrefs.getBoolean("is_staff_device_mode", false)
        val syncRole = sharedPrefs.getString("business_org_role", "OWNER").orEmpty()
        return isStaffMode || syncRole.equals("STAFF", ignoreCase = true) || syncRole.equals("EMPLOYEE", ignoreCase = true)
    }

    suspend fun setBusinessOrgRole(role: String) {
        // Uses the same mapping as getBusinessOrgRoleSync, so the stored value is always "STAFF"
        // or "OWNER". For example, "staff" becomes "STAFF" and "admin" becomes "OWNER".
        val cleanedRole = if (role.equals("STAFF", ignoreCase = true) || role.equals("EMPLOYEE", ignoreCase = true)) "STAFF" else "OWNER"
        // A single SharedPreferences edit writes the role, the fixed "ORG" type and a locked flag
        // together. After this call, isBusinessRoleLockedSync returns true.
        sharedPrefs.edit()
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
        sharedPrefs.edit()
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
            prefs[Keys.STAFF_PARENT_COMPANY] = parentCompany
            prefs[PreferencesKeys.STAFF_PARENT_PHONE] = parentPhone
        }
    }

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
            action = if (isUnpinning) AuditActionType.UNPIN_CONTACT else AuditActionType.PIN_CONTACT,
            entityType = "CONTACT_PIN",
            entityId = normalizedPhone.ifBlank { cleanPhone },
            details = if (isUnpinning) "Unpinned contact" else "Pinned contact to top"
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

    suspend fun setPinnedContacts(phones: Set<String>, isUserAction: Boolean) {
        // Each number keeps its normalized form when that is non-blank, otherwise its trimmed raw
        // text, and blank entries are dropped; toSet then merges duplicates, so " 555 " and "555"
        // kept raw become one entry.
        val normalized = phones.mapNotNull { rawNum ->
            when {
                PhoneNumberNormalizer.normalize(rawNum).isNotBlank() -> PhoneNumberNormalizer.normalize(rawNum)
                rawNum.trim().isNotBlank() -> rawNum.trim()
                else -> null
            }
        }.toSet()

        context.dataStore.edit { prefs ->
            prefs[stringSetPreferencesKey("pinned_contacts_set")] = normalized

            // Also kept in SharedPreferences for the synchronous readers
            val prefsEditor = sharedPrefs.edit()
            // Only user actions set the initialized and modified flags, and a non-user call never
            // clears them, so hasUserModifiedPins stays true once any user edit has happened.
            if (isUserAction) {
                prefsEditor.putBoolean("pinned_contacts_initialized", true)
                prefsEditor.putBoolean("pinned_contacts_modified_by_user", true)
            }
            prefsEditor.putStringSet("pinned_contacts_set", normalized).apply()
        }

        // The audit entry is written after the DataStore edit completes and records only the batch
        // size, not the numbers.
        if (isUserAction) {
            ActionAuditTrailManager.logEvent(
                context,
                AuditActionType.SETTINGS_CHANGE,
                "PINNED_CONTACTS_SET",
                "ALL",
                "Updated pinned contacts batch (size=${normalized.size})"
            )
        }
    }

    fun hasUserModifiedPins(): Boolean {
        return sharedPrefs.getBoolean("pinned_contacts_modified_by_user", false)
    }

    /**
     * Returns false whenever pinning is disabled; the enabled flag reads as true until it is
     * explicitly turned off.
     */
    fun isContactPinnedSync(phone: String): Boolean {
        val enabled = isPinnedContactsEnabledSync()
        if (!enabled) return false
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // basicClean keeps only digits and '+', so "(555) 123-4567" becomes "5551234567", which
        // gives a second form to match on when the normalizer returns blank.
        val basicClean = phone.replace(Regex("[^0-9+]"), "").trim()
        if (normalized.isBlank() && basicClean.isBlank()) return false

        val sharedSet = sharedPrefs.getStringSet("pinned_contacts_set", emptySet()) ?: emptySet()

        // A stored set with more than ten entries, or an empty one, returns false without any
        // comparison.
        if (sharedSet.size > 10) return false
        if (sharedSet.isEmpty()) return false

        // For each stored entry, matching tries exact equality with the normalized, digits-only
        // and trimmed forms, then normalizes the stored entry, then falls back to isSameNumber;
        // the first hit ends the search.
        return sharedSet.any { pinned ->
            if (pinned == normalized || pinned == basicClean || pinned == phone.trim()) {
                true
            } else {
                val pinnedNorm = PhoneNumberNormalizer.normalize(pinned)
                if (pinnedNorm == normalized) {
                    true
                } else {
                    PhoneNumberNormalizer.isSameNumber(pinned, phone)
                }
            }
        
        }
    }

    /**
     * SharedPreferences is written first with apply, so Sync readers see the new value before the
     * DataStore write suspends.
     */
    suspend fun setMultiTagConsentGranted(granted: Boolean) {
        sharedPrefs.edit()
            .putBoolean("multi_tag_consent_granted", granted)
            .apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey("multi_tag_consent_granted")] = granted
        }
    }

    fun isMultiTagConsentGrantedSync(): Boolean {
        return sharedPrefs.getBoolean("multi_tag_consent_granted", false)
    }

    suspend fun setExpandedPinsConsentGranted(granted: Boolean) {
        sharedPrefs.edit()
            .putBoolean("expanded_pins_consent_granted", granted)
            .apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey("expanded_pins_consent_granted")] = granted
        }
    }

    fun isExpandedPinsConsentGrantedSync(): Boolean {
        return sharedPrefs.getBoolean("expanded_pins_consent_granted", false)
    }

      suspend fun setPinnedContactsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("pinned_contacts_enabled", enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("pinned_contacts_enabled")] = enabled
        }
    }

    /**
     * Defaults to true, so pinning counts as enabled until it is explicitly turned off.
     */
    fun isPinnedContactsEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("pinned_contacts_enabled", true)
    }

      suspend fun setVenomAiMasterEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("venom_ai_master_enabled", enabled).apply()
        // A failure while writing the separate venom_ai_preferences file is only logged, and the
        // DataStore write still goes ahead.
        try {
            val spec = context.getSharedPreferences("venom_ai_preferences", Context.MODE_PRIVATE)
            spec.edit().putBoolean("venom_enabled", enabled).apply()
        
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("venom_ai_master_enabled")] = enabled
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isVenomAiMasterEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("venom_ai_master_enabled", true)
    }

      suspend fun setSpideyAiEnabled(enabled: Boolean) {
        val answer = AiAssistantDefaults.answerGiven(enabled)
        writeSpideyAnswer(answer)
        writeSpideyPlainCopies(answer.enabled)
    }

    fun isSpideyAiEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("spidey_ai_enabled", true)
    }

      /**
       * Enabling always switches the theme to TRON_AI, and disabling restores whatever
       * baseThemeModeSync returns.
       */
      suspend fun setTronAiEnabled(enabled: Boolean) {
        writeTronAiAnswer(AiAssistantDefaults.answerGiven(enabled))
        // Switch to the TRON_AI theme, or back to the base theme when disabled.
        if (enabled) {
            setThemeMode("TRON_AI")
        } else {
            val revert = baseThemeModeSync()
            setThemeMode(revert)
        }
    }

    /**
     * Reads only SharedPreferences and defaults to true when the key has never been written.
     */
    fun isTronAiEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("tron_ai_enabled", true)
    }

    /**
     * Settles the Spidey-AI and Tron-AI defaults once. Stored values or an earlier choice are kept;
     * otherwise a fresh answer is written. For Tron-AI an existing theme mode decides the answer.
     */
    suspend fun settleAssistantDefaults() {
        // One snapshot is read up front, so later reads in this method do not see the edits it
        // makes.
        val prefs = context.dataStore.data.first()
        // A settled marker in either store counts, so settling never repeats after a mirror was
        // written.
        val spideySettled = prefs[Keys.SPIDEY_AI_DEFAULT_SETTLED] == true ||
            sharedPrefs.getBoolean("spidey_ai_default_settled", false)
        val tronSettled = prefs[Keys.TRON_AI_DEFAULT_SETTLED] == true ||
            sharedPrefs.getBoolean("tron_ai_default_settled", false)
        // Returns only when both are settled; otherwise each assistant is checked on its own
        // below.
        if (spideySettled && tronSettled) return

        if (!spideySettled) {
            val storedSpidey = prefs[Keys.SPIDEY_AI_ENABLED]
            // Presence counts even when the stored value is false.
            val hasSpideyValue = storedSpidey != null || sharedPrefs.contains("spidey_ai_enabled")
            // With a choice flag but no stored value, this falls back to true, so
            // answerGiven(true) is used.
            val spideyEnabled = storedSpidey ?: sharedPrefs.getBoolean("spidey_ai_enabled", true)
            val spideyChoiceMade = prefs[Keys.SPIDEY_AI_CHOICE_MADE] == true ||
                sharedPrefs.getBoolean("spidey_ai_choice_made", false)
            // A fresh answer is used only when there is neither a choice flag nor a stored value
            // in either store.
            val spideyAnswer = if (!spideyChoiceMade && !hasSpideyValue) {
                AiAssistantDefaults.freshAnswer()
            } else {
                AiAssistantDefaults.answerGiven(spideyEnabled)
            }
            writeSpideyAnswer(spideyAnswer)
            writeSpideyPlainCopies(spideyAnswer.enabled)
            sharedPrefs.edit().putBoolean("spidey_ai_default_settled", true).apply()
            // The settled marker is written after the answer, so a run stopped before this point
            // settles Spidey-AI again on the next call.
            context.dataStore.edit { p -> p[Keys.SPIDEY_AI_DEFAULT_SETTLED] = true }
        }
        // Also reached after Spidey-AI was just settled, so one call can settle both.
        if (tronSettled) return

        val storedTron = prefs[Keys.TRON_AI_ENABLED]
        val hasTronValue = storedTron != null || sharedPrefs.contains("tron_ai_enabled")
        val tronEnabled = storedTron ?: sharedPrefs.getBoolean("tron_ai_enabled", true)
        val tronChoiceMade = prefs[Keys.TRON_AI_CHOICE_MADE] == true ||
            sharedPrefs.getBoolean("tron_ai_choice_made", false)
        // DataStore wins over SharedPreferences; a null theme only when neither holds one.
        val themeMode = prefs[Keys.THEME_MODE] ?: sharedPrefs.getString("theme_mode", null)
        val hasThemeMode = themeMode != null
        val tronAnswer = if (!tronChoiceMade && !hasTronValue) {
            if (hasThemeMode) {
                // An existing theme of "tron_ai" gives answerGiven(true), while any other theme
                // string gives answerGiven(false).
                AiAssistantDefaults.answerGiven(themeMode?.equals("TRON_AI", ignoreCase = true) == true)
            } else {
                AiAssistantDefaults.freshAnswer()
            }
        } else {
            AiAssistantDefaults.answerGiven(tronEnabled)
        }
        writeTronAiAnswer(tronAnswer)
        // Without a chosen theme, an enabled Tron-AI also switches the look to the console theme.
        if (!hasThemeMode && tronAnswer.enabled) {
            putConsoleLookDown()
        }
        sharedPrefs.edit().putBoolean("tron_ai_default_settled", true).apply()
        context.dataStore.edit { p -> p[Keys.TRON_AI_DEFAULT_SETTLED] = true }
    }

    /**
     * SharedPreferences apply() returns before its disk write, while the DataStore edit suspends
     * until stored.
     */
    private suspend fun writeSpideyAnswer(answer: AiAssistantAnswer) {
        sharedPrefs.edit()
            .putBoolean("spidey_ai_enabled", answer.enabled)
            .putBoolean("spidey_ai_choice_made", answer.choiceMade)
            .apply()
        context.dataStore.edit { p ->
            p[Keys.SPIDEY_AI_ENABLED] = answer.enabled
            p[Keys.SPIDEY_AI_CHOICE_MADE] = answer.choiceMade
        }
    }

    private suspend fun writeTronAiAnswer(answer: AiAssistantAnswer) {
        sharedPrefs.edit()
            .putBoolean("tron_ai_enabled", answer.enabled)
            .putBoolean("tron_ai_choice_made", answer.choiceMade)
            .apply()
        context.dataStore.edit { p ->
            p[Keys.TRON_AI_ENABLED] = answer.enabled
            p[Keys.TRON_AI_CHOICE_MADE] = answer.choiceMade
        }
    }

    /** Copies the Spidey-AI flag into the plain SharedPreferences files that other readers use. */
    private fun writeSpideyPlainCopies(enabled: Boolean) {
        // Any failure here is only logged, so settling still continues and writes the settled
        // markers.
        try {
            context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("spidey_ai_enabled", enabled)
                .apply()
            context.getSharedPreferences("spidey_ai_preferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("spidey_enabled", enabled)
                .apply()
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    /** Remembers the current base theme and switches the theme mode to "TRON_AI". */
    private suspend fun putConsoleLookDown() {
        // The base is read before theme_mode is overwritten with "TRON_AI" below.
        val base = baseThemeModeSync()
        sharedPrefs.edit()
            .putString("theme_mode_base", base)
            .putString("theme_mode", "TRON_AI")
            .apply()
        context.dataStore.edit { p ->
            p[Keys.THEME_BASE_MODE] = base
            p[Keys.THEME_MODE] = "TRON_AI"
        }
    }

    /**
     * Writes the SharedPreferences copy first, then DataStore, which also makes
     * cloudTagsFavoritesPremiumEnabled emit the new value.
     */
    suspend fun setCloudTagsFavoritesPremiumEnabled(enabled: Boolean) {
        sharedPrefs.edit()
            .putBoolean("cloud_tags_favorites_premium_enabled", enabled)
            .apply()
        context.dataStore.edit { p -> p[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] = enabled }
    }

    /**
     * apply() updates SharedPreferences in memory at once and writes to disk in the background.
     * The DataStore edit then suspends until its write commits, and the flows emit after that. If
     * the edit throws, SharedPreferences keeps the new value.
     */
    suspend fun setStaffPermLeadExport(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("staff_perm_lead_export", enabled).apply()
        context.dataStore.edit { it[Keys.STAFF_PERM_LEAD_EXPORT] = enabled }
    }

    suspend fun setStaffPermGpsRadar(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("staff_perm_gps_radar", enabled).apply()
        context.dataStore.edit { it[Keys.STAFF_PERM_GPS_RADAR] = enabled }
    }

    suspend fun setStaffPermCallTelemetry(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("staff_perm_call_telemetry", enabled).apply()
        context.dataStore.edit { it[Keys.STAFF_PERM_CALL_TELEMETRY] = enabled }
    }

    suspend fun setStaffPermVenomScreening(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("staff_perm_venom_screening", enabled).apply()
        context.dataStore.edit { it[Keys.STAFF_PERM_VENOM_SCREENING] = enabled }
    }

    /**
     * Writes the same SharedPreferences key that isContactFilesVaultEnabledSync and the flow's
     * fallback read.
     */
    suspend fun setContactFilesVaultEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("contact_files_vault_enabled", enabled).apply()
        context.dataStore.edit { it[Keys.CONTACT_FILES_VAULT_ENABLED] = enabled }
    }

    /**
     * Defaults to true like the flow's fallback, so both report enabled before any write.
     */
    fun isContactFilesVaultEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("contact_files_vault_enabled", true)
    }

    suspend fun setSmartAlarmEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("smart_alarm_enabled", enabled).apply()
        context.dataStore.edit { it[Keys.SMART_ALARM_ENABLED] = enabled }
    }

    suspend fun setFamilyShieldGpsEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("family_shield_gps_enabled", enabled).apply()
        context.dataStore.edit { it[Keys.FAMILY_SHIELD_GPS_ENABLED] = enabled }
    }

    suspend fun setBusinessCrmPipelineEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("business_crm_pipeline_enabled", enabled).apply()
        context.dataStore.edit { it[Keys.BUSINESS_CRM_PIPELINE_ENABLED] = enabled }
    }

    suspend fun setWeatherCardEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("weather_card_enabled", enabled).apply()
        context.dataStore.edit { it[Keys.WEATHER_CARD_ENABLED] = enabled }
    }

    /**
     * Uses the same default of true as the weatherCardEnabled fallback.
     */
    fun isWeatherCardEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("weather_card_enabled", true)
    }

    suspend fun setHeaderActionIconsCollapsed(collapsed: Boolean) {
        sharedPrefs.edit().putBoolean("header_action_icons_collapsed", collapsed).apply()
        context.dataStore.edit { it[Keys.HEADER_ACTION_ICONS_COLLAPSED] = collapsed }
    }

    /**
     * Defaults to false, matching the headerActionIconsCollapsed fallback.
     */
    fun isHeaderActionIconsCollapsedSync(): Boolean {
        return sharedPrefs.getBoolean("header_action_icons_collapsed", false)
    }

    /**
     * Each flow maps every data store snapshot to a single value and uses a default when the key
     * is absent. The flows are built once per repository, so each getter always returns the same
     * flow object.
     */
    private val workModeHeaderEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[WORK_MODE_HEADER_ENABLED_KEY] ?: false }
    private val familyVisibleInHeaderFlow: Flow<Boolean> = context.dataStore.data.map { it[FAMILY_VISIBLE_IN_HEADER_KEY] ?: false }
    /**
     * The `!= false` test makes an absent key read as true: null != false is true. A setting never
     * written therefore shows the world clock on, which matches the default of true in
     * isWorldClockEnabledSync.
     */
    private val worldClockEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[WORLD_CLOCK_ENABLED_KEY] != false }
    /**
     * An empty string stands for "no saved city list", both here and in
     * getWorldClockCitiesJsonSync.
     */
    private val worldClockCitiesJsonFlow: Flow<String> = context.dataStore.data.map { it[WORLD_CLOCK_CITIES_JSON_KEY] ?: "" }
    private val imapHostFlow: Flow<String> = context.dataStore.data.map { it[IMAP_HOST_KEY] ?: "imap.gmail.com" }
    /**
     * An absent port reads as 993. An absent sync interval reads as 15. The sync readers use these
     * same defaults.
     */
    private val imapPortFlow: Flow<Int> = context.dataStore.data.map { it[IMAP_PORT_KEY] ?: 993 }
    private val imapUsernameFlow: Flow<String> = context.dataStore.data.map { it[IMAP_USERNAME_KEY] ?: "" }
    private val imapPasswordFlow: Flow<String> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == null || changed == "imap_password") trySend(Unit)
        }
        secureMailPrefs.registerOnSharedPreferenceChangeListener(listener)
        trySend(Unit)
        awaitClose { secureMailPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.map { secureMailPrefs.getString("imap_password", "") ?: "" }.distinctUntilChanged()
    /**
     * This follows the same rule as the world clock flow: an absent key reads as true.
     */
    private val imapSslEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[IMAP_SSL_ENABLED_KEY] != false }
    private val imapSyncIntervalMinutesFlow: Flow<Int> = context.dataStore.data.map { it[IMAP_SYNC_INTERVAL_MINUTES_KEY] ?: 15 }
    private val smtpHostFlow: Flow<String> = context.dataStore.data.map { it[SMTP_HOST_KEY] ?: "smtp.gmail.com" }

    /**
     * The setter writes shared preferences first with apply, which updates the in-memory copy at
     * once and saves to disk in the background. It then suspends until the data store edit
     * completes. A sync reader called right after this returns the new value.
     */
    suspend fun setHeaderVoiceSearchEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("header_voice_search_enabled", enabled).apply()
        context.dataStore.edit { it[HEADER_VOICE_SEARCH_ENABLED_KEY] = enabled }
    }
    /**
     * This reads only shared preferences, so it needs no coroutine. An unset key gives true. No
     * flow exists for this setting, so callers can read it only through this method.
     */
    fun isHeaderVoiceSearchEnabledSync(): Boolean = sharedPrefs.getBoolean("header_voice_search_enabled", true)

    @JvmName("getWorkModeHeaderEnabledReader") fun getWorkModeHeaderEnabled(): Flow<Boolean> = workModeHeaderEnabledFlow
    suspend fun setWorkModeHeaderEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("work_mode_header_enabled", enabled).apply()
        context.dataStore.edit { it[WORK_MODE_HEADER_ENABLED_KEY] = enabled }
    }
    /**
     * Each sync reader falls back to the same default as its flow. A setting that was never
     * written therefore reads the same through either path.
     */
    fun isWorkModeHeaderEnabledSync(): Boolean = sharedPrefs.getBoolean("work_mode_header_enabled", false)

    @JvmName("getFamilyVisibleInHeaderReader") fun getFamilyVisibleInHeader(): Flow<Boolean> = familyVisibleInHeaderFlow
    suspend fun setFamilyVisibleInHeader(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("family_visible_in_header", enabled).apply()
        context.dataStore.edit { it[FAMILY_VISIBLE_IN_HEADER_KEY] = enabled }
    }
    /**
     * Defaults to false, like familyVisibleInHeaderFlow.
     */
    fun isFamilyVisibleInHeaderSync(): Boolean = sharedPrefs.getBoolean("family_visible_in_header", false)

    @JvmName("getWorldClockEnabledReader") fun getWorldClockEnabled(): Flow<Boolean> = worldClockEnabledFlow
    suspend fun setWorldClockEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("world_clock_enabled", enabled).apply()
        context.dataStore.edit { it[WORLD_CLOCK_ENABLED_KEY] = enabled }
    }
    fun isWorldClockEnabledSync(): Boolean = sharedPrefs.getBoolean("world_clock_enabled", true)

    @JvmName("getWorldClockCitiesJsonReader") fun getWorldClockCitiesJson(): Flow<String> = worldClockCitiesJsonFlow
    suspend fun setWorldClockCitiesJson(json: String) {
        sharedPrefs.edit().putString("world_clock_cities_json", json).apply()
        context.dataStore.edit { it[WORLD_CLOCK_CITIES_JSON_KEY] = json }
    }
    /**
     * getString returns a nullable String, so the elvis operator turns null into an empty string.
     * The readers for host and username below do the same.
     */
    fun getWorldClockCitiesJsonSync(): String = sharedPrefs.getString("world_clock_cities_json", "") ?: ""

    @JvmName("getImapHostReader") fun getImapHost(): Flow<String> = imapHostFlow
    suspend fun setImapHost(host: String) {
        sharedPrefs.edit().putString("imap_host", host).apply()
        context.dataStore.edit { it[IMAP_HOST_KEY] = host }
    }
    /**
     * If no host is stored, this returns the same default host string that imapHostFlow uses.
     */
    fun getImapHostSync(): String = sharedPrefs.getString("imap_host", "imap.gmail.com") ?: "imap.gmail.com"

    @JvmName("getImapPortReader") fun getImapPort(): Flow<Int> = imapPortFlow
    suspend fun setImapPort(port: Int) {
        sharedPrefs.edit().putInt("imap_port", port).apply()
        context.dataStore.edit { it[IMAP_PORT_KEY] = port }
    }
    /**
     * Returns 993 when no port was ever written.
     */
    fun getImapPortSync(): Int = sharedPrefs.getInt("imap_port", 993)

    @JvmName("getImapUsernameReader") fun getImapUsername(): Flow<String> = imapUsernameFlow
    suspend fun setImapUsername(user: String) {
        sharedPrefs.edit().putString("imap_username", user).apply()
        context.dataStore.edit { it[IMAP_USERNAME_KEY] = user }
    }
    fun getImapUsernameSync(): String = sharedPrefs.getString("imap_username", "") ?: ""

    @JvmName("getImapPasswordReader") fun getImapPassword(): Flow<String> = imapPasswordFlow
    // The password is kept only in the secure mail preferences, not in the data store.
    suspend fun setImapPassword(pass: String) {
        secureMailPrefs.edit().putString("imap_password", pass).apply()
    }
    /**
     * Reads the same secure mail preferences that setImapPassword writes to. An unset password
     * gives an empty string.
     */
    fun getImapPasswordSync(): String = secureMailPrefs.getString("imap_password", "") ?: ""

    @JvmName("getImapSslEnabledReader") fun getImapSslEnabled(): Flow<Boolean> = imapSslEnabledFlow
    suspend fun setImapSslEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("imap_ssl_enabled", enabled).apply()
        context.dataStore.edit { it[IMAP_SSL_ENABLED_KEY] = enabled }
    }
    /**
     * An unset key gives true, which matches the `!= false` rule in imapSslEnabledFlow.
     */
    fun isImapSslEnabledSync(): Boolean = sharedPrefs.getBoolean("imap_ssl_enabled", true)

    @JvmName("getImapSyncIntervalMinutesReader") fun getImapSyncIntervalMinutes(): Flow<Int> = imapSyncIntervalMinutesFlow
    suspend fun setImapSyncIntervalMinutes(interval: Int) {
        // The interval is stored exactly as passed, so zero or negative values go into both stores
        // unchanged.
        sharedPrefs.edit().putInt("imap_sync_interval_minutes", interval).apply()
        context.dataStore.edit { it[IMAP_SYNC_INTERVAL_MINUTES_KEY] = interval }
    }
    fun getImapSyncIntervalMinutesSync(): Int = sharedPrefs.getInt("imap_sync_interval_minutes", 15)

    /**
     * The SMTP host is offered only as a flow. It falls back to its default host string while
     * SMTP_HOST_KEY is absent from the data store.
     */
    @JvmName("getSmtpHostReader") fun getSmtpHost(): Flow<String> = smtpHostFlow

    /**
     * Shared preferences are written first, so getSmtpHostSync already returns the new host while
     * the data store edit is still suspended. No flow in this class reads SMTP_HOST_KEY.
     */
    suspend fun setSmtpHost(host: String) {
        sharedPrefs.edit().putString("smtp_host", host).apply()
        context.dataStore.edit { it[SMTP_HOST_KEY] = host }
    }
    /**
     * Falls back to smtp.gmail.com both when the key is missing and when getString hands back
     * null.
     */
    fun getSmtpHostSync(): String {
        return sharedPrefs.getString("smtp_host", "smtp.gmail.com") ?: "smtp.gmail.com"
    }

    suspend fun setSmtpPort(port: Int) {
        sharedPrefs.edit().putInt("smtp_port", port).apply()
        context.dataStore.edit { it[SMTP_PORT_KEY] = port }
    }
    fun getSmtpPortSync(): Int {
        return sharedPrefs.getInt("smtp_port", 465)
    }

    suspend fun setSmtpUsername(user: String) {
        sharedPrefs.edit().putString("smtp_username", user).apply()
        context.dataStore.edit { it[SMTP_USERNAME_KEY] = user }
    }
    fun getSmtpUsernameSync(): String {
        return sharedPrefs.getString("smtp_username", "") ?: ""
    }

    /**
     * getSmtpPasswordSync reads this same key from the same secure preferences, so it is the
     * reader that reflects a call here.
     */
    suspend fun setSmtpPassword(pass: String) {
        secureMailPrefs.edit().putString("smtp_password", pass).apply()
    }
    fun getSmtpPasswordSync(): String {
        return secureMailPrefs.getString("smtp_password", "") ?: ""
    }

    suspend fun setSmtpSslEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("smtp_ssl_enabled", enabled).apply()
        context.dataStore.edit { it[SMTP_SSL_ENABLED_KEY] = enabled }
    }
    fun isSmtpSslEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("smtp_ssl_enabled", true)
    }

    suspend fun setSmtpFromName(name: String) {
        sharedPrefs.edit().putString("smtp_from_name", name).apply()
        context.dataStore.edit { it[SMTP_FROM_NAME_KEY] = name }
    }
    fun getSmtpFromNameSync(): String {
        return sharedPrefs.getString("smtp_from_name", "WhoCaller Mail") ?: "WhoCaller Mail"
    }

    suspend fun setSmtpFromEmail(email: String) {
        sharedPrefs.edit().putString("smtp_from_email", email).apply()
        context.dataStore.edit { it[SMTP_FROM_EMAIL_KEY] = email }
    }
    fun getSmtpFromEmailSync(): String {
        return sharedPrefs.getString("smtp_from_email", "") ?: ""
    }

    suspend fun setMailSyncEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("mail_sync_enabled", enabled).apply()
        context.dataStore.edit { it[MAIL_SYNC_ENABLED_KEY] = enabled }
    }
    fun isMailSyncEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("mail_sync_enabled", false)
    }

    suspend fun setWhatsappPreferredApp(app: String) {
        sharedPrefs.edit().putString("whatsapp_preferred_app", app).apply()
        context.dataStore.edit { it[WA_PREFERRED_APP_KEY] = app }
    }
    fun getWhatsappPreferredAppSync(): String {
        return sharedPrefs.getString("whatsapp_preferred_app", "AUTO") ?: "AUTO"
    }

    suspend fun setWhatsappAutoTemplatesEnabled(enabled: Boolean) {
        sharedPrefs.edit().putBoolean("whatsapp_auto_templates_enabled", enabled).apply()
        context.dataStore.edit { it[WA_AUTO_TEMPLATES_ENABLED_KEY] = enabled }
    }
    fun isWhatsappAutoTemplatesEnabledSync(): Boolean {
        return sharedPrefs.getBoolean("whatsapp_auto_templates_enabled", true)
    }

    /**
     * Removes the profile, pinned contact, category order, tag and blocked-pattern keys in a
     * single editor batch, so they disappear together from the in-memory preferences. SMTP, mail
     * sync and WhatsApp entries are not in the list. After this call, their Sync readers still
     * return stored values.
     */
    suspend fun clearUserData() {
        try {
            sharedPrefs.edit()
                .remove("user_profile_name")
                .remove("user_profile_phone")
                .remove("user_profile_email")
                .remove("user_email_locked")
                .remove("user_profile_bio")
                .remove("user_profile_avatar")
                .remove("user_profile_business")
                .remove("user_profile_links_json")
                .remove("user_profile_handle")
                .remove("user_profile_photo_url")
                .remove("user_profile_cover_photo_url")
                .remove("user_profile_gallery_json")
                .remove("user_profile_is_published")
                .remove("pinned_contacts_set")
                .remove("favorite_category_order_json")
                .remove("personal_custom_tags_set")
                .remove("business_custom_tags_set")
                .remove("custom_tags_set")
                .remove("blocked_name_patterns_set")
                .remove("blocked_prefixes_set")
                .apply()

            // This step runs only if the shared preferences batch did not throw. clear() drops
            // every data store key, so every flow here then reports its default, for example port
            // 465 and preferred app AUTO.
            context.dataStore.edit { it.clear() }
        } catch (e: Exception) {
            // The failure is logged and not rethrown, so a caller cannot tell whether the data
            // store was cleared.
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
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
    object Keys {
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
        /**
         * Each getter returns the same key object on every call. DataStore matches keys by name,
         * so using the getter gives the same result as building an equal key, but it keeps the
         * stored name defined in one place.
         */
        val SHOW_FAVORITE_ACTIONS_ENABLED = booleanPreferencesKey("show_favorite_actions_enabled")
        val SHOW_COMMENT_ACTIONS_ENABLED = booleanPreferencesKey("show_comment_actions_enabled")
        val SHOW_NOTES_ACTIONS_ENABLED = booleanPreferencesKey("show_notes_actions_enabled")
        val SHOW_FILES_VAULT_ACTIONS_ENABLED = booleanPreferencesKey("show_files_vault_actions_enabled")
        val SHOW_GOOGLE_MEET_ACTIONS_ENABLED = booleanPreferencesKey("show_google_meet_actions_enabled")
        val SHOW_RATE_REVIEW_ACTIONS_ENABLED = booleanPreferencesKey("show_rate_review_actions_enabled")
        val CALL_ACTION_DRAWER_ENABLED = booleanPreferencesKey("call_action_drawer_enabled")
        val SHOW_FOLLOW_UP_ACTIONS_ENABLED = booleanPreferencesKey("show_follow_up_actions_enabled")
        val SHOW_PIN_ACTIONS_ENABLED = booleanPreferencesKey("show_pin_actions_enabled")
        val SHOW_COPY_ACTION_ENABLED = booleanPreferencesKey("show_copy_action_enabled")
        val COLLAPSIBLE_ACTION_ICONS_ENABLED = booleanPreferencesKey("collapsible_action_icons_enabled")
        val HEADER_ACTION_ICONS_COLLAPSED = booleanPreferencesKey("header_action_icons_collapsed")
        val HEADER_VOICE_SEARCH_ENABLED = booleanPreferencesKey("header_voice_search_enabled")
        val WORK_MODE_HEADER_ENABLED = booleanPreferencesKey("work_mode_header_enabled")
        val FAMILY_VISIBLE_IN_HEADER = booleanPreferencesKey("family_visible_in_header")
        /**
         * JSON payloads are kept as plain strings, and DataStore does not check their contents, so
         * parsing and any handling of malformed or empty text falls to whoever reads them.
         */
        val FAVORITE_CATEGORIES_JSON = stringPreferencesKey("favorite_categories_json")
        /**
         * Custom categories are an unordered Set<String>, which is why their order is kept under a
         * separate String key.
         */
        val CUSTOM_FAVORITE_CATEGORIES = stringSetPreferencesKey("custom_favorite_categories")
        val FAVORITE_CATEGORIES_ORDER = stringPreferencesKey("favorite_categories_order")
        val FAVORITE_CATEGORY_COLORS_JSON = stringPreferencesKey("favorite_category_colors_json")
        val FAVORITE_CATEGORY_ORDER_JSON = stringPreferencesKey("favorite_category_order_json")
        val CUSTOM_TAGS_ORDER = stringPreferencesKey("custom_tags_order")
        /**
         * Hidden tags are also a set, so hiding the same tag twice stores it once.
         */
        val HIDDEN_TAGS_SET = stringSetPreferencesKey("hidden_tags_set")
        val NOTES_TEMPLATES_ORDER = stringPreferencesKey("notes_templates_order")
        val NOTES_TEMPLATES_COLORS_JSON = stringPreferencesKey("notes_templates_colors_json")
        val BUSINESS_ORGANIZATION_TYPE = stringPreferencesKey("business_organization_type")
        val BUSINESS_ORG_ROLE = stringPreferencesKey("business_org_role")
        val BUSINESS_ROLE_LOCKED = booleanPreferencesKey("business_role_locked")
        val STAFF_PERM_LEAD_EXPORT = booleanPreferencesKey("staff_perm_lead_export")
        val STAFF_PERM_GPS_RADAR = booleanPreferencesKey("staff_perm_gps_radar")
        val STAFF_PERM_CALL_TELEMETRY = booleanPreferencesKey("staff_perm_call_telemetry")
        val STAFF_PERM_VENOM_SCREENING = booleanPreferencesKey("staff_perm_venom_screening")
        val CONTACT_FILES_VAULT_ENABLED = booleanPreferencesKey("contact_files_vault_enabled")
        val SMART_ALARM_ENABLED = booleanPreferencesKey("smart_alarm_enabled")
        val FAMILY_SHIELD_GPS_ENABLED = booleanPreferencesKey("family_shield_gps_enabled")
        val BUSINESS_CRM_PIPELINE_ENABLED = booleanPreferencesKey("business_crm_pipeline_enabled")
        val WEATHER_CARD_ENABLED = booleanPreferencesKey("weather_card_enabled")
        val WORLD_CLOCK_ENABLED = booleanPreferencesKey("world_clock_enabled")
        val WORLD_CLOCK_CITIES_JSON = stringPreferencesKey("world_clock_cities_json")
        val ORG_CODE = stringPreferencesKey("org_profile_code")
        val ORG_COMPANY_NAME = stringPreferencesKey("org_profile_company_name")
        val ORG_OWNER_NAME = stringPreferencesKey("org_profile_owner_name")
        val ORG_OWNER_PHONE = stringPreferencesKey("org_profile_owner_phone")
        val ORG_OWNER_EMAIL = stringPreferencesKey("org_profile_owner_email")
        val ORG_INDUSTRY = stringPreferencesKey("org_profile_industry")
        val ORG_ADDRESS = stringPreferencesKey("org_profile_address")
        val ORG_WEBSITE = stringPreferencesKey("org_profile_website")
        val ORG_TAX_ID = stringPreferencesKey("org_profile_tax_id")
        /**
         * Employee count is an Int key while the other organization fields are Strings, so it must
         * be written and read as an Int value.
         */
        val ORG_EMPLOYEE_COUNT = intPreferencesKey("org_profile_employee_count")
        val ORG_WORKING_HOURS = stringPreferencesKey("org_profile_working_hours")
        /**
         * IMAP and SMTP each have their own host, port, username, password and SSL keys, so the
         * two servers are configured separately even when their values are the same.
         */
        val IMAP_HOST = stringPreferencesKey("imap_host")
        /**
         * Ports and the sync interval are Int keys with no range check here, so a port outside 0
         * to 65535 or a zero or negative interval would be stored unchanged.
         */
        val IMAP_PORT = intPreferencesKey("imap_port")
        val IMAP_USERNAME = stringPreferencesKey("imap_username")
        val IMAP_PASSWORD = stringPreferencesKey("imap_password")
        val IMAP_SSL_ENABLED = booleanPreferencesKey("imap_ssl_enabled")
        val IMAP_SYNC_INTERVAL_MINUTES = intPreferencesKey("imap_sync_interval_minutes")
        val SMTP_HOST = stringPreferencesKey("smtp_host")
        val SMTP_PORT = intPreferencesKey("smtp_port")
        val SMTP_USERNAME = stringPreferencesKey("smtp_username")
        val SMTP_PASSWORD = stringPreferencesKey("smtp_password")
        val SMTP_SSL_ENABLED = booleanPreferencesKey("smtp_ssl_enabled")
        val SMTP_FROM_NAME = stringPreferencesKey("smtp_from_name")
        val SMTP_FROM_EMAIL = stringPreferencesKey("smtp_from_email")
        /**
         * Mail sync has its own on/off Boolean, separate from the IMAP interval key, so turning
         * sync off leaves the stored interval in place.
         */
        val MAIL_SYNC_ENABLED = booleanPreferencesKey("mail_sync_enabled")
        val WHATSAPP_PREFERRED_APP = stringPreferencesKey("whatsapp_preferred_app")
        /**
         * The auto-templates flag is a Boolean independent of SHOW_WHATSAPP_ACTIONS_ENABLED, so
         * either can be on while the other is off.
         */
        val WHATSAPP_AUTO_TEMPLATES_ENABLED = booleanPreferencesKey("whatsapp_auto_templates_enabled")
    }
}
