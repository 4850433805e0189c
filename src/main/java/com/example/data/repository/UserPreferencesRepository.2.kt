/*
 * Holds the app's user settings and exposes each one as a Flow read from a single Preferences
 * DataStore, with a few values kept in plain SharedPreferences and passwords in a separate secure
 * store. Every Flow maps the whole preferences snapshot to one value with a fixed default and
 * passes it through distinctUntilChanged, so a collector hears only real changes to that value.
 * Construction starts three independent background jobs: one trims an oversized pin set, one
 * re-sends the staff device identity to the cloud when staff mode is on, and one settles assistant
 * defaults. Keys live in the companion object, and some are public so other code can edit the same
 * entries.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.sync.LocalFirstSyncQueue
import com.example.util.ProfileLinkItem
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name. DataStore
 * allows only one active instance per file, so every flow and write here goes through this
 * extension rather than opening the file again.
 */
private val Context.dataStore by preferencesDataStore(name = "user_preferences")

/**
 * Stored by constant name in the preferences, and contactsBackupConsentScope turns names back with
 * valueOf. Renaming a constant therefore makes values already stored under the old name fall back
 * to the consent-based default.
 */
enum class ContactsBackupConsentScope { GLOBAL, PER_FAMILY_MEMBER, GRACE_PERIOD_REQUIRED }

/**
 * Construction immediately launches background work that reads and writes through the given
 * context. Those jobs run in their own scopes, so they keep the context referenced until they
 * finish and are not cancelled when the caller goes away.
 */
class UserPreferencesRepository(private val context: Context) {
    /**
     * Opened lazily on first use. This is a separate file from the DataStore, so a value written
     * here is not visible to the Flows below, even when the key string matches, as it does for the
     * pin set.
     */
    private val sharedPrefs by lazy {
        context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE)
    }
    /**
     * Obtained eagerly at construction, unlike cloudPusher, and handed to the pusher when that is
     * built.
     */
    private val pendingSync = LocalFirstSyncQueue.shared(context)

    /**
     * Built on first access only. The trailing lambda suspends on businessOrgRole.first(), so the
     * pusher gets the role stored at the moment it asks rather than the role at construction time.
     */
    private val cloudPusher by lazy {
        com.example.data.cloud.CloudProfilePusher(
            context,
            sharedPrefs,
            pendingSync
        ) { businessOrgRole.first() }
    }

    /**
     * Each Mutex serializes only the coroutines that lock that particular Mutex. The two are
     * independent, so a writer holding one never waits on the other.
     */
    private val favoriteCategoryWriteLock = Mutex()
    private val favoriteCategoryOrderWriteLock = Mutex()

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
    /**
     * Re-sends the staff device's identity to the cloud. It does nothing unless the build's admin
     * email is non-blank, staff device mode is on and a non-blank uid is saved in
     * SharedPreferences. It then patches the user record at /users/<uid>, pushes presence, and
     * registers the user profile only when an invite code is saved. Any exception is logged and
     * swallowed, so a step that throws leaves the later steps unrun, and nothing here retries
     * them.
     */
    private suspend fun repairCloudIdentityDefaults() {
        try {
            // isStaffDeviceMode.first() suspends until the DataStore delivers its current value,
            // so this check waits for the first read of the preferences file.
            if (BuildConfig.MASTER_ADMIN_EMAIL.isBlank() || !isStaffDeviceMode.first()) return
            val savedUid = sharedPrefs.getString("current_firebase_uid", null) ?: return
            if (savedUid.isBlank()) return
            // The device id falls back in order: the stored staff id, then the device model, then
            // the literal "Android". For example, an empty stored id and an empty model give
            // "Android".
            val staffId = staffDeviceId.first().ifBlank { android.os.Build.MODEL.ifBlank { "Android" } }
            val pairingRef = sharedPrefs.getString("staff_pairing_referral_code", null)
            val inviteCode = sharedPrefs.getString("my_invite_code", null)
            // A partial patch carrying only these fields. referralCode is left out rather than
            // sent as null when no pairing code is saved. updatedAt is wall-clock milliseconds at
            // the time the patch is built.
            val devicePatch = org.json.JSONObject().apply {
                put("email", BuildConfig.MASTER_ADMIN_EMAIL)
                put("userId", savedUid)
                put("updatedAt", System.currentTimeMillis())
                if (pairingRef != null) put("referralCode", pairingRef)
            }
            // The network steps run in order and each may throw. A throw here skips both the
            // presence push and the profile registration.
            com.example.security.SecurityApi.putPartial("/users/$savedUid", devicePatch)
            com.example.teamassist.presence.VenomPresenceClient.pushAsync(context)
            // Registration needs the saved invite code as the self referral code. Without it, only
            // the patch and the presence push happen.
            if (inviteCode != null) {
                com.example.security.FirebasePairingRepository.registerUserProfile(
                    userId = savedUid,
                    email = BuildConfig.MASTER_ADMIN_EMAIL,
                    deviceId = staffId,
                    selfReferralCode = inviteCode,
                    pairingReferralCode = pairingRef
                )
            }
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "The cloud identity defaults could not be repaired", e)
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
     * Key name strings are the storage identity, so changing a string orphans any value already
     * saved under it. Keys of the same type and name refer to the same stored entry, which is what
     * lets the public keys here be used by other code to edit these entries directly.
     */
    companion object {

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
    }


    /**
     * Only the tag set is mapped from the snapshot, and distinctUntilChanged drops repeats, so an
     * edit to any other key does not re-emit this set.
     */
    val personalCustomTags: Flow<Set<String>> = context.dataStore.data
        .map { preferences ->
            preferences[CUSTOM_TAGS_KEY] ?: emptySet()
        }.distinctUntilChanged()

    /**
     * The same Flow instance as personalCustomTags, not a copy, so both always emit identical
     * values.
     */
    val customTags: Flow<Set<String>> = personalCustomTags

    /**
     * Reads a separate key from the personal tags, so the business and personal tag sets never mix
     * here.
     */
    val businessCustomTags: Flow<Set<String>> = context.dataStore.data
        .map { preferences ->
            preferences[BUSINESS_CUSTOM_TAGS_KEY] ?: emptySet()
        }.distinctUntilChanged()

    /**
     * Reports "system" when nothing is stored, while baseThemeMode below reports "light".
     */
    val themeMode: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[THEME_MODE_KEY] ?: "system"
        }.distinctUntilChanged()

    val baseThemeMode: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[BASE_THEME_MODE_KEY] ?: "light"
        }.distinctUntilChanged()

    /**
     * Reports null, not an empty string, when no custom color is saved, so callers can tell an
     * unset color from a saved one.
     */
    val customPrimaryColorHex: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[CUSTOM_PRIMARY_COLOR_KEY]
        }.distinctUntilChanged()

    val customSecondaryColorHex: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[CUSTOM_SECONDARY_COLOR_KEY]
        }.distinctUntilChanged()

    val autoBlockEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_BLOCK_ENABLED_KEY] ?: false
        }.distinctUntilChanged()

    val autoLoudspeakerEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_LOUDSPEAKER_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Reports "medium" when no level is stored.
     */
    val spamProtectionLevel: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[SPAM_PROTECTION_LEVEL_KEY] ?: "medium"
        }.distinctUntilChanged()

    /**
     * Off unless set. blockedNamePatterns and blockedPrefixes default to empty sets, so they block
     * nothing until entries are saved.
     */
    val blockInternationalCalls: Flow<Boolean> = context.dataStore.data
        .map { it[BLOCK_INTERNATIONAL_KEY] ?: false }
        .distinctUntilChanged()
    val blockedNamePatterns: Flow<Set<String>> = context.dataStore.data
        .map { it[BLOCKED_NAME_PATTERNS_KEY] ?: emptySet() }
        .distinctUntilChanged()
    // The log verification window defaults to 30 minutes (1800 seconds).
    val blockedPrefixes: Flow<Set<String>> = context.dataStore.data
        .map { it[BLOCKED_PREFIXES_KEY] ?: emptySet() }
        .distinctUntilChanged()
    val logVerificationWindowSeconds: Flow<Int> = context.dataStore.data
        .map { it[LOG_VERIFICATION_WINDOW_KEY] ?: 1800 }
        .distinctUntilChanged()

    /**
     * Each ringtone flow reports null when no URI is stored, which leaves the choice of fallback
     * to the caller.
     */
    val callerRingtoneUri: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[CALLER_RINGTONE_URI_KEY]
        }.distinctUntilChanged()

    val smsRingtoneUri: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[SMS_RINGTONE_URI_KEY]
        }.distinctUntilChanged()

    val notificationRingtoneUri: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[NOTIFICATION_RINGTONE_URI_KEY]
        }.distinctUntilChanged()

    val alarmRingtoneUri: Flow<String?> = context.dataStore.data
        .map { preferences ->
            preferences[ALARM_RINGTONE_URI_KEY]
        }.distinctUntilChanged()

    val showWhenLockedEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_WHEN_LOCKED_ENABLED_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * The profile text fields below default to an empty string rather than null, so a blank saved
     * value and a missing one look the same to collectors.
     */
    val userProfileName: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_NAME_KEY] ?: ""
        }.distinctUntilChanged()

    val userProfilePhone: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_PHONE_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Reports the literal "+92" when unset; userProfileCountryIso separately reports "PK".
     */
    val userProfileCountryCode: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_COUNTRY_CODE_KEY] ?: "+92"
        }.distinctUntilChanged()

    val userProfileCountryIso: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_COUNTRY_ISO_KEY] ?: "PK"
        }.distinctUntilChanged()

    val userProfileEmail: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_EMAIL_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Unlocked until a value is stored.
     */
    val isEmailLocked: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[IS_EMAIL_LOCKED_KEY] ?: false
        }.distinctUntilChanged()

    val userProfileBio: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_BIO_KEY] ?: ""
        }.distinctUntilChanged()

    val userProfileAvatar: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_AVATAR_KEY] ?: ""
        }.distinctUntilChanged()

    val userProfileBusiness: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_BUSINESS_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Parses the stored JSON array of link objects on every snapshot, and a missing key parses as
     * "[]", giving an empty list. Each object gets platform "Website" and url "" when those fields
     * are missing. The list is filled as parsing proceeds, so if the third of three entries is not
     * an object, the first two are kept and the error is logged.
     */
    val userProfileLinks: Flow<List<ProfileLinkItem>> = context.dataStore.data
        .map { preferences ->
            val jsonString = preferences[USER_PROFILE_LINKS_KEY] ?: "[]"
            val list = mutableListOf<ProfileLinkItem>()
            try {
                val jsonArray = org.json.JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    list.add(
                        ProfileLinkItem(
                            platform = obj.optString("platform", "Website"),
                            url = obj.optString("url", "")
                        )
                    )
                }
            } catch (e: Exception) {
                SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            }
            list
        }.distinctUntilChanged()

    val userProfileHandle: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_HANDLE_KEY] ?: ""
        }.distinctUntilChanged()

    val userProfilePhotoUrl: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_PHOTO_URL_KEY] ?: ""
        }.distinctUntilChanged()

    val userProfileCoverPhotoUrl: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_COVER_PHOTO_URL_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Returned as the raw JSON string, with "[]" when the key is absent.
     */
    val userProfileGalleryJson: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_GALLERY_JSON_KEY] ?: "[]"
        }.distinctUntilChanged()

    val userProfileIsPublished: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_IS_PUBLISHED_KEY] ?: false
        }.distinctUntilChanged()

    // Marketplace local service provider mode.
    val marketplaceProviderEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[MARKETPLACE_PROVIDER_ENABLED_KEY] ?: false
        }.distinctUntilChanged()

    val marketplaceProviderSkills: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[MARKETPLACE_PROVIDER_SKILLS_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Reports 10.0 when no radius is stored.
     */
    val marketplaceServiceRadiusKm: Flow<Double> = context.dataStore.data
        .map { preferences ->
            preferences[MARKETPLACE_SERVICE_RADIUS_KM_KEY] ?: 10.0
        }.distinctUntilChanged()

    /**
     * Reports 0L when no timestamp has been saved.
     */
    val userProfileSlugLastChangedAt: Flow<Long> = context.dataStore.data
        .map { preferences ->
            preferences[SLUG_LAST_CHANGED_AT_KEY] ?: 0L
        }.distinctUntilChanged()

    val userProfileCarrier: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_CARRIER_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Reports 0 when no carrier change has been counted.
     */
    val userProfileCarrierChangeCount: Flow<Int> = context.dataStore.data
        .map { preferences ->
            preferences[USER_PROFILE_CARRIER_CHANGE_COUNT_KEY] ?: 0
        }.distinctUntilChanged()

    val defaultCallingSim: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[DEFAULT_CALLING_SIM_KEY] ?: ""
        }.distinctUntilChanged()

    val autoSaveBusinessLogsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_SAVE_BUSINESS_LOGS_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Defaults to true, unlike most toggles here, so it stays on until the user turns it off.
     */
    val autoSaveCallLogNumbersEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_SAVE_CALL_LOG_NUMBERS_KEY] ?: true
        }.distinctUntilChanged()

    /**
     * The literal pattern string is reported when nothing is stored.
     */
    val businessClientIdPattern: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[BUSINESS_CLIENT_ID_PATTERN_KEY] ?: "CustomerName-BusinessName"
        }.distinctUntilChanged()

    /**
     * Also defaults to true.
     */
    val autoBackupProfileEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_BACKUP_PROFILE_ENABLED_KEY] ?: true
        }.distinctUntilChanged()

    val autoBackupContactsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[AUTO_BACKUP_CONTACTS_ENABLED_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Also read inside contactsBackupConsentScope, which uses it to pick the fallback scope.
     */
    val contactsBackupConsentGranted: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[CONTACTS_BACKUP_CONSENT_GRANTED_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Resolves the scope from two keys. A stored name wins if it matches a constant; an unknown
     * name or no name falls back to GLOBAL when consent is granted and to GRACE_PERIOD_REQUIRED
     * otherwise. For example, a stored "PER_FAMILY_MEMBER" gives PER_FAMILY_MEMBER, a stored "X"
     * with consent granted gives GLOBAL, and nothing stored with consent not granted gives
     * GRACE_PERIOD_REQUIRED.
     */
    val contactsBackupConsentScope: Flow<ContactsBackupConsentScope> = context.dataStore.data
        .map { preferences ->
            val stored = preferences[CONTACTS_BACKUP_CONSENT_SCOPE_KEY]
            val granted = preferences[CONTACTS_BACKUP_CONSENT_GRANTED_KEY] ?: false
            when {
                // runCatching absorbs the IllegalArgumentException that valueOf throws for an
                // unknown name. valueOf is case-sensitive, so a stored "global" also falls back.
                stored != null -> runCatching { ContactsBackupConsentScope.valueOf(stored) }
                    .getOrDefault(if (granted) ContactsBackupConsentScope.GLOBAL else ContactsBackupConsentScope.GRACE_PERIOD_REQUIRED)
                granted -> ContactsBackupConsentScope.GLOBAL
                else -> ContactsBackupConsentScope.GRACE_PERIOD_REQUIRED
            }
        }.distinctUntilChanged()

    val callBackupSyncEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[CALL_BACKUP_SYNC_ENABLED_KEY] ?: false
        }.distinctUntilChanged()

    val businessModeEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[BUSINESS_MODE_ENABLED_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Defaults to true, so the count shows until it is turned off.
     */
    val showRatingsAndReviewsCount: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_RATINGS_REVIEWS_COUNT_KEY] ?: true
        }.distinctUntilChanged()

    val isDefaultTabBusiness: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[IS_DEFAULT_TAB_BUSINESS_KEY] ?: false
        }.distinctUntilChanged()

    val showWhatsAppActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_WHATSAPP_ACTIONS_KEY] ?: false
        }.distinctUntilChanged()

    val showContactTagsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_CONTACT_TAGS_KEY] ?: false
        }.distinctUntilChanged()

    val showCloudLookupEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_CLOUD_LOOKUP_KEY] ?: false
        }.distinctUntilChanged()

    val showQuickActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_QUICK_ACTIONS_KEY] ?: false
        }.distinctUntilChanged()

    val showFavoriteActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_FAVORITE_ACTIONS_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Returned as the raw JSON object string, with "{}" when the key is absent.
     */
    val favoriteCategoriesJson: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[FAVORITE_CATEGORIES_JSON_KEY] ?: "{}" }.distinctUntilChanged()

    /**
     * The three-entry default set applies only when the key is absent. An explicitly stored empty
     * set stays empty.
     */
    val customFavoriteCategories: Flow<Set<String>> = context.dataStore.data
        .map { preferences ->
            preferences[CUSTOM_FAVORITE_CATEGORIES_KEY] ?: setOf("👨‍👩‍👧 Family", "💼 Work", "🌟 Important")
        }.distinctUntilChanged()

    /**
     * Parses a stored JSON array of names. Unlike favoriteCategoryOrders, a parse failure discards
     * everything and yields an empty list, because the list is built inside the try. An absent key
     * also yields an empty list.
     */
    val favoriteCategoriesOrder: Flow<List<String>> = context.dataStore.data
        .map { preferences ->
            val stored = preferences[FAVORITE_CATEGORIES_ORDER_KEY]
            if (stored != null) {
                try {
                    val list = mutableListOf<String>()
                    val jsonArray = org.json.JSONArray(stored)
                    for (i in 0 until jsonArray.length()) {
                        list.add(jsonArray.getString(i))
                    }
                    list
                } catch (e: Exception) {
                    emptyList()
                }
            } else {
                emptyList()
            }
        }.distinctUntilChanged()

    val favoriteCategoryColorsJson: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[FAVORITE_CAT_COLORS_KEY] ?: "{}" }.distinctUntilChanged()

    /**
     * Parses a JSON object that maps each category to an array of strings. The map is declared
     * outside the try, so entries parsed before an error are kept and the failure is logged. If
     * one key holds a number instead of an array, getJSONArray throws, and any keys not yet
     * visited are lost.
     */
    val favoriteCategoryOrders: Flow<Map<String, List<String>>> = context.dataStore.data
        .map { preferences ->
            val stored = preferences[FAVORITE_CAT_ORDERS_KEY]
            val map = mutableMapOf<String, List<String>>()
            if (stored != null) {
                try {
                    val jsonObj = org.json.JSONObject(stored)
                    jsonObj.keys().forEach { key ->
                        val arr = jsonObj.getJSONArray(key)
                        val list = mutableListOf<String>()
                        for (i in 0 until arr.length()) {
                            list.add(arr.getString(i))
                        }
                        map[key] = list
                    }
                } catch (e: Exception) {
                    SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
                }
            }
            map
        }.distinctUntilChanged()

    /**
     * Parses the same way as favoriteCategoriesOrder, giving an empty list when the key is absent
     * or the JSON is malformed.
     */
    val customTagsOrder: Flow<List<String>> = context.dataStore.data
        .map { preferences ->
            val stored = preferences[CUSTOM_TAGS_ORDER_KEY]
            if (stored != null) {
                try {
                    val list = mutableListOf<String>()
                    val jsonArray = org.json.JSONArray(stored)
                    for (i in 0 until jsonArray.length()) {
                        list.add(jsonArray.getString(i))
                    }
                    list
                } catch (e: Exception) {
                    emptyList()
                }
            } else {
                emptyList()
            }
        }.distinctUntilChanged()

    val hiddenTags: Flow<Set<String>> = context.dataStore.data
        .map { preferences -> preferences[HIDDEN_TAGS_KEY] ?: emptySet() }.distinctUntilChanged()

    /**
     * The fallback list for notesTemplatesOrder. As a plain property, the same list instance is
     * returned every time a fallback is used.
     */
    val defaultNotesTemplates = listOf(
        "⭐ VIP Client",
        "📞 Callback tomorrow",
        "📄 Quotation sent",
        "💳 Payment pending",
        "💼 Business inquiry",
        "🏠 Personal & Family",
        "🚫 Do Not Disturb",
        "🤝 Meeting scheduled"
    )

    /**
     * Reads NOTES_TEMPLATES_JSON_KEY first and uses NOTES_TEMPLATES_ORDER_KEY only when that key
     * is absent. A present but malformed JSON key falls straight to defaultNotesTemplates without
     * consulting the order key. A stored "[]" yields an empty list, not the defaults, so removing
     * every template leaves none.
     */
    val notesTemplatesOrder: Flow<List<String>> = context.dataStore.data
        .map { preferences ->
            val storedArr = preferences[NOTES_TEMPLATES_JSON_KEY]
            if (storedArr != null) {
                try {
                    val list = mutableListOf<String>()
                    val jsonArray = org.json.JSONArray(storedArr)
                    for (i in 0 until jsonArray.length()) {
                        list.add(jsonArray.getString(i))
                    }
                    list
                } catch (e: Exception) {
                    defaultNotesTemplates
                }
            } else {
                // Reached only when the templates JSON key is absent, and it falls back to the
                // defaults on its own when missing or malformed.
                val stored = preferences[NOTES_TEMPLATES_ORDER_KEY]
                if (stored != null) {
                    try {
                        val list = mutableListOf<String>()
                        val jsonArray = org.json.JSONArray(stored)
                        for (i in 0 until jsonArray.length()) {
                            list.add(jsonArray.getString(i))
                        }
                        list
                    } catch (e: Exception) {
                        defaultNotesTemplates
                    }
                } else {
                    defaultNotesTemplates
                }
            }
        }.distinctUntilChanged()

    val notesTemplatesColorsJson: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[NOTES_TEMPLATES_COLORS_KEY] ?: "{}" }.distinctUntilChanged()

    /**
     * The action-visibility toggles from here on all default to false, so each action stays hidden
     * until it is enabled.
     */
    val showCommentActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_COMMENT_ACTIONS] ?: false
        }.distinctUntilChanged()

    val showNotesActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_NOTES_ACTIONS_KEY] ?: false
        }.distinctUntilChanged()

    val showFilesVaultActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_FILES_VAULT_ACTIONS] ?: false
        }.distinctUntilChanged()

    val showGoogleMeetActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_GOOGLE_MEET_ACTIONS] ?: false
        }.distinctUntilChanged()

    val showRateReviewActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_RATE_REVIEW_ACTIONS] ?: false
        }.distinctUntilChanged()

    val callActionDrawerEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[CALL_ACTION_DRAWER_ENABLED] ?: false }
        .distinctUntilChanged()

    val showFollowUpActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_FOLLOW_UP_ACTIONS] ?: false
        }.distinctUntilChanged()

    val showPinActionsEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_PIN_ACTIONS] ?: false
        }.distinctUntilChanged()

    val showCopyActionEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[SHOW_COPY_ACTION] ?: false
        }.distinctUntilChanged()

    val collapsibleActionIconsEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[COLLAPSIBLE_ACTION_ICONS_ENABLED] ?: false }
        .distinctUntilChanged()

    val isSimVerified: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[IS_SIM_VERIFIED_KEY] ?: false
        }.distinctUntilChanged()

    /**
     * Reports -1 when no slot is stored, a value that no non-negative slot index can equal.
     */
    val simVerifiedSlot: Flow<Int> = context.dataStore.data
        .map { preferences ->
            preferences[SIM_VERIFIED_SLOT_KEY] ?: -1
        }.distinctUntilChanged()

    val simVerifiedCarrier: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[SIM_VERIFIED_CARRIER_KEY] ?: ""
        }.distinctUntilChanged()

    val voiceCallerAnnouncementEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[VOICE_CALLER_ANNOUNCEMENT_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    /**
     * Also read once by repairCloudIdentityDefaults to decide whether to contact the cloud.
     */
    val isStaffDeviceMode: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[IS_STAFF_DEVICE_MODE_KEY] ?: false
        }.distinctUntilChanged()

    val staffPairingCode: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_PAIRING_CODE_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Blank when unset, in which case repairCloudIdentityDefaults substitutes the device model.
     */
    val staffDeviceId: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_DEVICE_ID_KEY] ?: ""
        }.distinctUntilChanged()

    val staffName: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_NAME_KEY] ?: ""
        }.distinctUntilChanged()

    val staffPhone: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_PHONE_KEY] ?: ""
        }.distinctUntilChanged()

    val staffRole: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_ROLE_KEY] ?: ""
        }.distinctUntilChanged()

    val staffDepartment: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_DEPARTMENT_KEY] ?: ""
        }.distinctUntilChanged()

    val staffParentCompanyName: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_PARENT_COMPANY_NAME_KEY] ?: ""
        }.distinctUntilChanged()

    val staffParentPhone: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[STAFF_PARENT_PHONE_KEY] ?: ""
        }.distinctUntilChanged()

    /**
     * Reports "COMPANY" when no type is stored.
     */
    val businessOrganizationType: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[BUSINESS_ORG_TYPE_KEY] ?: "COMPANY"
        }.distinctUntilChanged()

    // Role stored specific to the Master Org Key
    val businessOrgRole: Flow<String?> = context.dataStore.data
        .map { preferences ->
            val orgKey = preferences[BUSINESS_ORG_KEY_PREF] ?: ""
            // With a non-blank org key, the per-org role wins and the shared role is the fallback;
            // with a blank key, only the shared role is read. For org key "A1" the lookup is
            // master_org_role_A1, then the shared key, and the result is null when neither is
            // stored. cloudPusher reads this value on demand.
            if (orgKey.isNotBlank()) {
                preferences[getBusinessOrgRoleKey(orgKey)] ?: preferences[BUSINESS_ORG_ROLE_KEY]
            } else {
                preferences[BUSINESS_ORG_ROLE_KEY]
            }
        }.distinctUntilChanged()

    val isBusinessRoleLocked: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[BUSINESS_ROLE_LOCKED_KEY] ?: false
        }.distinctUntilChanged()

    val organizationProfile: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[BUSINESS_ORG_PROFILE_KEY] ?: "" }
        .distinctUntilChanged()

    /**
     * The DataStore pin set; the size check in init reads the SharedPreferences set instead.
     */
    val pinnedContacts: Flow<Set<String>> = context.dataStore.data
        .map { preferences ->
            preferences[PINNED_CONTACTS_KEY] ?: emptySet()
        }.distinctUntilChanged()

    /**
     * Created on first password read. Passwords are kept here rather than in the DataStore, so the
     * DataStore flows never carry them.
     */
    private val secureMailPrefs by lazy { createSecureMailPrefs(context) }

    /**
     * A cold flow that reads the secure store once per collection and emits a single value. A
     * password saved later reaches only collectors that start afterwards, and a missing value
     * comes back as an empty string.
     */
    val imapPassword: Flow<String> = kotlinx.coroutines.flow.flow {
        emit(secureMailPrefs.getString("imap_password", "") ?: "")
    }.distinctUntilChanged()

    val smtpPassword: Flow<String> = kotlinx.coroutines.flow.flow {
        emit(secureMailPrefs.getString("smtp_password", "") ?: "")
    }.distinctUntilChanged()

    val multiTagConsentGranted: Flow<Boolean> = context.dataStore.data
        .map { it[MULTI_TAG_CONSENT_GRANTED_KEY] ?: false }
        .distinctUntilChanged()

    val expandedPinsConsentGranted: Flow<Boolean> = context.dataStore.data
        .map { it[EXPANDED_PINS_CONSENT_GRANTED_KEY] ?: false }
        .distinctUntilChanged()

    val pinnedContactsEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[PINNED_CONTACTS_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    // Defaults: master and Spidey on, Tron off.
    val venomAiMasterEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[VENOM_AI_MASTER_ENABLED_KEY] ?: true }
        .distinctUntilChanged()

    val spideyAiEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[VENOM_AI_SPIDEY_ENABLED_KEY] ?: true }
        .distinctUntilChanged()

    val tronAiEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[VENOM_AI_TRON_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val cloudTagsFavoritesPremiumEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    // Staff permission-gate flags
    val staffPermLeadExport: Flow<Boolean> = context.dataStore.data
        .map { it[STAFF_PERM_LEAD_EXPORT_KEY] ?: false }
        .distinctUntilChanged()

    val staffPermGpsRadar: Flow<Boolean> = context.dataStore.data
        .map { it[STAFF_PERM_GPS_RADAR_KEY] ?: false }
        .distinctUntilChanged()

    val staffPermCallTelemetry: Flow<Boolean> = context.dataStore.data
        .map { it[STAFF_PERM_CALL_TELEMETRY_KEY] ?: false }
        .distinctUntilChanged()

    val staffPermVenomScreening: Flow<Boolean> = context.dataStore.data
        .map { it[STAFF_PERM_VENOM_SCREENING_KEY] ?: false }
        .distinctUntilChanged()

    val contactFilesVaultEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[CONTACT_FILES_VAULT_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val smartAlarmEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[SMART_ALARM_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val familyShieldGpsEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[FAMILY_SHIELD_GPS_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val businessCrmPipelineEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[BUSINESS_CRM_PIPELINE_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val weatherCardEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[WEATHER_CARD_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    /**
     * Defaults to true, so the header icons start collapsed.
     */
    val headerActionIconsCollapsed: Flow<Boolean> = context.dataStore.data
        .map { it[HEADER_ACTION_ICONS_COLLAPSED_KEY] ?: true }
        .distinctUntilChanged()

    val headerVoiceSearchEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[HEADER_VOICE_SEARCH_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val workModeHeaderEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[WORK_MODE_HEADER_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    val familyVisibleInHeader: Flow<Boolean> = context.dataStore.data
        .map { it[FAMILY_VISIBLE_IN_HEADER_KEY] ?: false }
        .distinctUntilChanged()

    val worldClockEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[WORLD_CLOCK_ENABLED_KEY] ?: false }
        .distinctUntilChanged()

    /**
     * CityCatalog.defaultCitiesJson() is called on each snapshot that lacks the key, so the
     * default follows the catalog and is never written back to storage.
     */
    val worldClockCitiesJson: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[WORLD_CLOCK_CITIES_JSON_KEY] ?: com.example.feature.settings.worldclock.CityCatalog.defaultCitiesJson() }
        .distinctUntilChanged()

    /**
     * For the mail server settings, hosts, usernames and sender fields default to an empty string
     * and SSL defaults to on. Passwords come from imapPassword and smtpPassword rather than from
     * these keys.
     */
    val imapHost: Flow<String> = context.dataStore.data.map { it[IMAP_HOST_KEY] ?: "" }.distinctUntilChanged()
    val imapPort: Flow<Int> = context.dataStore.data.map { it[IMAP_PORT_KEY] ?: 993 }.distinctUntilChanged()
    val imapUsername: Flow<String> = context.dataStore.data.map { it[IMAP_USERNAME_KEY] ?: "" }.distinctUntilChanged()
    val imapSslEnabled: Flow<Boolean> = context.dataStore.data.map { it[IMAP_SSL_ENABLED_KEY] ?: true }.distinctUntilChanged()
    val imapSyncIntervalMinutes: Flow<Int> = context.dataStore.data.map { it[IMAP_SYNC_INTERVAL_MINUTES_KEY] ?: 15 }.distinctUntilChanged()

    val smtpHost: Flow<String> = context.dataStore.data.map { it[SMTP_HOST_KEY] ?: "" }.distinctUntilChanged()
    val smtpPort: Flow<Int> = context.dataStore.data.map { it[SMTP_PORT_KEY] ?: 465 }.distinctUntilChanged()
    val smtpUsername: Flow<String> = context.dataStore.data.map { it[SMTP_USERNAME_KEY] ?: "" }.distinctUntilChanged()
    val smtpSslEnabled: Flow<Boolean> = context.dataStore.data.map { it[SMTP_SSL_ENABLED_KEY] ?: true }.distinctUntilChanged()
    val smtpFromName: Flow<String> = context.dataStore.data.map { it[SMTP_FROM_NAME_KEY] ?: "" }.distinctUntilChanged()
    val smtpFromEmail: Flow<String> = context.dataStore.data.map { it[SMTP_FROM_EMAIL_KEY] ?: "" }.distinctUntilChanged()
    /**
     * Mail sync stays off until it is set.
     */
    val mailSyncEnabled: Flow<Boolean> = context.dataStore.data.map { it[MAIL_SYNC_ENABLED_KEY] ?: false }.distinctUntilChanged()

    /**
     * Reports "auto" when no app has been chosen.
     */
    val whatsappPreferredApp: Flow<String> = context.dataStore.data.map { it[WHATSAPP_PREFERRED_APP_KEY] ?: "auto" }
        .distinctUntilChanged()
    val whatsappAutoTemplatesEnabled: Flow<Boolean> = context.dataStore.data.map { it[WHATSAPP_AUTO_TEMPLATES_ENABLED_KEY] ?: false }
        .distinctUntilChanged()
}
