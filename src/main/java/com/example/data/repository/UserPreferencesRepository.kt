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
import com.example.data.sync.LocalFirstSyncQueue
import com.example.util.ProfileLinkItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Obtain this through shared() rather than the constructor. A second instance would have its own
 * mutex fields, so its favorite-category writes would not be serialised against the first
 * instance's writes.
 */
class UserPreferencesRepository(private val context: Context) {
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
    }

    /**
     * The lazy delegate delays opening the "venom_prefs" file until sharedPrefs is first used, and
     * Kotlin's default lazy mode makes that first open thread-safe.
     */
    private val sharedPrefs by lazy { context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE) }
    /**
     * This is fetched eagerly while the repository is being constructed, unlike the lazy
     * preferences file and cloudPusher.
     */
    private val pendingSync: LocalFirstSyncQueue = LocalFirstSyncQueue.shared(context)
    /**
     * Lazy, so the shared CloudPusher is only looked up the first time it is needed.
     */
    private val cloudPusher by lazy { CloudPusher.shared(context) }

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
     * Custom tags scoped to personal and business contacts.
     */
    val personalCustomTags: Flow<Set<String>> = prefsKey("personal_custom_tags", emptySet())
    val customTags: Flow<Set<String>> = prefsKey("custom_tags", emptySet())
    val businessCustomTags: Flow<Set<String>> = prefsKey("business_custom_tags", emptySet())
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
        "base_theme_mode",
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
    val blockedNamePatterns: Flow<Set<String>> = prefsKey("blocked_name_patterns", emptySet())
    val blockedPrefixes: Flow<Set<String>> = prefsKey("blocked_prefixes", emptySet())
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
    val isEmailLocked: Flow<Boolean> = booleanKey("is_email_locked", false)
    val userProfileBio: Flow<String> = prefsKey("user_profile_bio", "")
    val userProfileAvatar: Flow<String> = prefsKey("user_profile_avatar", "")
    val userProfileBusiness: Flow<String> = prefsKey("user_profile_business", "")
    /**
     * Stores the link list as one JSON string and converts it with the fromJson and toJson lambdas
     * below.
     */
    val userProfileLinks: Flow<List<ProfileLinkItem>> = _jsonPrefsKey(
        key = "user_profile_links",
        default = emptyList(),
        fromJson = { raw ->
            raw?.let {
                // The try block keeps bad stored text from reaching collectors as an exception.
                try {
                    // Decodes the whole stored string as a list of ProfileLinkItem.
                    Json.decodeFromString<List<ProfileLinkItem>>(it)
                } catch (e: Exception) {
                    // Any decoding failure gives an empty list, which is the same result as a
                    // missing key.
                    emptyList<ProfileLinkItem>()
                }
            } ?: emptyList<ProfileLinkItem>()
        },
        toJson = { links -> Json.encodeToString(links) }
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
    val autoSaveCallLogNumbersEnabled: Flow<Boolean> = booleanKey("auto_save_call_log_numbers_enabled", true)
    val businessClientIdPattern: Flow<String> = prefsKey("business_client_id_pattern", "CUST-")
    val autoBackupProfileEnabled: Flow<Boolean> = booleanKey("auto_backup_profile_enabled", false)
    val autoBackupContactsEnabled: Flow<Boolean> = booleanKey("auto_backup_contacts_enabled", false)
    val contactsBackupConsentGranted: Flow<Boolean> = booleanKey("venom.compliance.contactsBackup.consentGranted", false)
    /**
     * The trailing lambda turns the stored text into an enum value.
     */
    val contactsBackupConsentScope: Flow<ContactsBackupConsentScope> = prefsKey(
        key = "venom.compliance.contactsBackup.consentScope",
        default = ContactsBackupConsentScope.MetadataOnly,
    ) { raw ->
        ContactsBackupConsentScope.entries.firstOrNull { it.name == raw } ?: ContactsBackupConsentScope.MetadataOnly
    }
    /**
     * Off by default, like the other backup switches.
     */
    val callBackupSyncEnabled: Flow<Boolean> = booleanKey("call_backup_sync_enabled", false)
    val businessModeEnabled: Flow<Boolean> = booleanKey("business_mode_enabled", false)
    val showRatingsAndReviewsCount: Flow<Boolean> = booleanKey("show_ratings_and_reviews_count", false)
    val isDefaultTabBusiness: Flow<Boolean> = booleanKey("is_default_tab_business", false)
    val showWhatsAppActionsEnabled: Flow<Boolean> = booleanKey("show_whatsapp_actions_enabled", true)
    val showContactTagsEnabled: Flow<Boolean> = booleanKey("show_contact_tags_enabled", true)
    val showCloudLookupEnabled: Flow<Boolean> = booleanKey("show_cloud_lookup_enabled", true)
    val showQuickActionsEnabled: Flow<Boolean> = booleanKey("show_quick_actions_enabled", true)
    val showFavoriteActionsEnabled: Flow<Boolean> = booleanKey("show_favorite_actions_enabled", true)
    /**
     * Favorite categories are kept as a raw JSON array string.
     */
    val favoriteCategoriesJson: Flow<String> = prefsKey("venom.setting.favoriteCategoriesJson", "[]")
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
    val favoriteCategoryColorsJson: Flow<String> = prefsKey("venom.setting.favoriteCategoryColorsJson", "{}")
    /**
     * Per-category ordering map. Format: `{"categoryId": [ "tag1", "tag2", ... ], ...}`.
     * Serialized as JSON Map<String, List<String>>.
     */
    val favoriteCategoryOrders: Flow<Map<String, List<String>>> =
        _jsonPrefsKey(
            key = "favorite_category_orders",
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
        prefsKey("hidden_tags", emptySet())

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
    val staffParentCompanyName: Flow<String> = prefsKey("staff_parent_company_name", "")
    val staffParentPhone: Flow<String> = prefsKey("staff_parent_phone", "")

    /**
     * Organisation type and role are stored as free-form strings.
     */
    val businessOrganizationType: Flow<String> = prefsKey("business_organization_type", "")
    val businessOrgRole: Flow<String> = prefsKey("business_org_role", "")
    val isBusinessRoleLocked: Flow<Boolean> = booleanKey("is_business_role_locked", false)

    /**
     * A nullable Flow, because there is no organisation profile until one is stored.
     */
    val organizationProfile: Flow<BusinessOrgProfile?> =
        prefsKey("venom_org_data", null) { json ->
            json?.let {
                // Missing JSON yields null through the let block.
                try {
                    Json.decodeFromString<BusinessOrgProfile>(it)
                } catch (_: Exception) {
                    // Malformed JSON also yields null, so callers treat a bad value the same as an
                    // absent one.
                    null
                }
            }
        }

    /**
     * Pinned contacts are stored as a string set.
     */
    val pinnedContacts: Flow<Set<String>> = prefsKey("pinned_contacts", emptySet())

    // ── Secure Mail (IMAP / SMTP) config ─────────────────────────────────
    private val secureMailPrefs by lazy {
        // Opens a separate "venom_mail_prefs" file, lazily on first use of secureMailPrefs, apart
        // from "venom_prefs".
        context.getSharedPreferences("venom_mail_prefs", Context.MODE_PRIVATE)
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
    val cloudTagsFavoritesPremiumEnabled: Flow<Boolean> = booleanKey("venom.premium.cloudTagsFavorites.enabled", false)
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
    val workModeHeaderEnabled: Flow<Boolean> = booleanKey("header_work_mode_enabled", false)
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

    val imapPassword: Flow<String> = prefsKey("imap_password", "");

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
     * Defaults to 587, the standard SMTP submission port.
     */
    val smtpPort: Flow<Int> = prefsKey("smtp_port", 587)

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

}
