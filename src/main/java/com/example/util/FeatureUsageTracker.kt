/*
 * A single process-wide object holds the shared constants and mutable state for tracking feature
 * usage: names of storage areas, string tags for feature modules and their alternate spellings,
 * timing and retry limits, and coroutine handles. Its flags and job references are marked
 * @Volatile, so a write made on one thread is seen by reads on others. Background work runs in a
 * scope built from a SupervisorJob on Dispatchers.Default, and that scope can be replaced as a
 * whole.
 */
package com.example.util

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Being a Kotlin object, it has exactly one instance per process, so every caller reads and writes
 * the same fields.
 */
object FeatureUsageTracker {
    private const val TAG = "FeatureUsageTracker"

    /**
     * These four names have distinct values, so data kept under one stays apart from data kept
     * under the others.
     */
    private const val PREFS_NAME = "whocaller_feature_consent_prefs"

    private const val WALLET_VAULT_PREFS = "whocaller_compute_wallet_vault"

    private const val ACTIVE_MODULES_PREFS = "whocaller_active_modules_prefs"

    private const val PENDING_USAGE_PREFS = "whocaller_pending_usage_prefs"

    private const val KEY_PENDING_USAGE = "pending_usage_json"

    // ── Feature module tags ────────────────────────────────────────────────
    const val TAG_INSTANT_CHAT = "INSTANT_CHAT"
    const val TAG_CALL_BACKUP_CLOUD_SYNC = "CALL_BACKUP_CLOUD_SYNC"
    const val TAG_WHO_CHECKING_MY_PHONE = "WHO_CHECKING_MY_PHONE"
    const val TAG_VENOM_VOICE_AI = "VENOM_VOICE_AI"
    const val TAG_WHO_CALLER_DETOX = "WHO_CALLER_DETOX"
    const val TAG_EXPANDED_PINNED_CONTACTS = "EXPANDED_PINNED_CONTACTS"
    const val TAG_BLUETOOTH_PHONE_FINDER = "BLUETOOTH_PHONE_FINDER"
    /**
     * Code that matches by string must use the value, which here is singular
     * ("AUTO_SAVE_CRM_LEAD"), not the plural in the constant's name.
     */
    const val TAG_AUTO_SAVE_CRM_LEADS = "AUTO_SAVE_CRM_LEAD"
    const val TAG_CALLER_ANNOUNCER = "CALLER_ANNOUNCER"
    const val TAG_BUSINESS_MY_DRIVE = "BUSINESS_MY_DRIVE"
    const val TAG_LOCATION_WEATHER_RADAR = "LOCATION_WEATHER_RADAR"
    const val TAG_AI_CALORIE_TRACKER = "AI_CALORIE_TRACKER"
    const val TAG_TRON_AI_CONSOLE = "TRON_AI_CONSOLE"
    const val TAG_WHOCALLER_MARKETPLACE = "WHOCALLER_MARKETPLACE"
    const val TAG_MEME_VIDEO_ALARM = "MEME_VIDEO_ALARM"
    const val TAG_DJ_PARTY = "DJ_PARTY"
    const val TAG_SCRATCH_VOUCHER = "SCRATCH_VOUCHER"
    const val TAG_STAFF_SUPERVISION_HUB = "STAFF_SUPERVISION_HUB"
    /**
     * The value ends in "TELEMETRY" while the constant name ends in "SYNC"; stored or compared
     * data carries the value.
     */
    const val TAG_FAMILY_SHIELD_SYNC = "FAMILY_SHIELD_TELEMETRY"
    const val TAG_WHATSAPP_DIRECT_CALL = "WHATSAPP_DIRECT_CALL"
    const val TAG_STAFF_ALARMS = "STAFF_ALARMS"
    const val TAG_MESSAGE_TEMPLATES = "MESSAGE_TEMPLATES"
    const val TAG_DOC_SCANNER_SMART_CROP = "DOC_SCANNER_SMART_CROP"
    const val TAG_CLOUD_DRIVE_SYNC = "CLOUD_DRIVE_SYNC"
    const val TAG_SMART_CALL_FOLLOW_UPS = "SMART_CALL_FOLLOW_UPS"
    const val TAG_VIDEO_ACTION_ALARM = "VIDEO_ACTION_ALARM"
    const val TAG_PETER_ENGLISH = "PETER_ENGLISH"
    const val TAG_REALTIME_SPAM_SHIELD = "REALTIME_SPAM_SHIELD"
    const val TAG_BUSINESS_CRM_PIPELINE = "BUSINESS_CRM_PIPELINE"
    const val TAG_CRM_DELIVERY_DISPATCH = "CRM_DELIVERY_DISPATCH"
    const val TAG_MULTI_TAG_LABELING = "MULTI_TAG_LABELING"
    const val TAG_GOOGLE_MEET_INSTANT = "GOOGLE_MEET_INSTANT"
    const val TAG_DAILY_HEALTH_TRACKER = "DAILY_HEALTH_TRACKER"
    const val TAG_FAMILY_SHIELD_GPS = "FAMILY_SHIELD_LIVE_GPS"
    const val TAG_FAMILY_MEMBER_WARD = "FAMILY_MEMBER_WARD"
    const val TAG_WHATSAPP_STATUS_SAVER = "WHATSAPP_STATUS_SAVER"
    const val TAG_WHATSAPP_CLOUD_CRM = "WHATSAPP_CLOUD_CRM"
    const val TAG_CALENDAR_ALARM_TRACKER = "CALENDAR_ALARM_TRACKER"
    const val TAG_CALLER_THEME_STUDIO = "CALLER_THEME_STUDIO"
    const val TAG_WHOIS_REPUTATION_LOOKUP = "WHOIS_REPUTATION_LOOKUP"
    const val TAG_CRM_QUOTATIONS = "CRM_QUOTATIONS"
    const val TAG_CRM_AMC_CONTRACTS = "CRM_AMC_CONTRACTS"
    const val TAG_CRM_CURRENT_CLIENTS = "CRM_CURRENT_CLIENTS"
    const val TAG_BUSINESS_WEBMAIL = "BUSINESS_WEBMAIL"
    const val TAG_CANDY_MATCH_MINI = "CANDY_MATCH_MINI"
    const val TAG_AUTO_DIGITAL_PAGE = "AUTO_DIGITAL_PAGE"
    const val TAG_STAFF_MEMBER_SEAT = "STAFF_MEMBER_SEAT"
    const val TAG_CLOUD_CRM_SYNC = "CLOUD_CRM_SYNC"
    const val TAG_CLOUD_STORAGE_VAULT = "CLOUD_STORAGE_VAULT"
    const val TAG_REMOTE_PORTAL_SYNC = "REMOTE_PORTAL_SYNC"
    const val TAG_REMOTE_CARE_ALARMS = "REMOTE_CARE_ALARMS"
    const val TAG_SMART_CALL_ALARM = "SMART_CALL_ALARM"
    const val TAG_AI_PHOTO_PROMPT_ENGINE = "AI_PHOTO_PROMPT_ENGINE"
    const val TAG_SPIDEY_AI = "SPIDEY_AI"
    const val TAG_WHOCALLER_RUN = "WHOCALLER_RUN"

    // ── Feature tag aliases ────────────────────────────────────────────────
    const val TAG_ALIAS_AI_CALORIE_LENS = "AI_CALORIE_LENS"
    /**
     * No alias value equals any primary tag value (for example "STAFF_ALARM" against
     * "STAFF_ALARMS"), so a lookup that checks only the primary tags will not match them.
     */
    const val TAG_ALIAS_CLOUD_BACKUP_VAULT = "CLOUD_BACKUP_VAULT"
    const val TAG_ALIAS_FAMILY_SHIELD_GPS = "FAMILY_SHIELD_GPS"
    const val TAG_ALIAS_FAMILY_SHIELD_SYNC = "FAMILY_SHIELD_SYNC"
    const val TAG_ALIAS_AUTO_SAVE_CRM_LEADS = "AUTO_SAVE_CRM_LEADS"
    const val TAG_ALIAS_STAFF_ALARM = "STAFF_ALARM"
    const val TAG_ALIAS_GEMINI_CALORIE_TRACKER = "GEMINI_CALORIE_TRACKER"

    // ── Synchronization timers & safety limits ─────────────────────────────
    /** Flush interval: 10 minutes. */
    private const val FLUSH_INTERVAL_MS = 10 * 60 * 1000L

    /** Background flush delay: 1 minute. */
    private const val BACKGROUND_FLUSH_DELAY_MS = 60 * 1000L

    /** Maximum number of attempts for a batch. */
    private const val MAX_BATCH_ATTEMPTS = 3

    /**
     * Keeping the reason as one constant means every use spells it exactly the same way.
     */
    private const val REASON_CHARGE_NOT_TAKEN = "CHARGE_NOT_TAKEN"

    // ── Internal State Tracker ──────────────────────────────────────────────
    @Volatile private var accrualSuspended = false
    @Volatile private var pendingUsageRestored = false
    /**
     * Internal, so it is visible within the module. The starting value of 0L comes before any real
     * time in milliseconds.
     */
    @Volatile internal var lastFlushAtMs: Long = 0L
    @Volatile private var backgroundFlushJob: Job? = null
    @Volatile private var flushInFlight: Boolean = false
    @Volatile private var isTickerRunning: Boolean = false
    private var tickerJob: Job? = null

    /** Batch currently being flushed. */
    @Volatile private var inFlightBatch: InFlightBatch? = null

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel this job or its sibling
     * coroutines. Cancelling the job itself cancels every coroutine launched in the scope below.
     */
    private var trackerJob: CompletableJob = SupervisorJob()
    /**
     * Dispatchers.Default runs work on a shared background thread pool, never on the main thread.
     * The scope is a var, so it can be rebuilt around a new job.
     */
    private var scope = CoroutineScope(trackerJob + Dispatchers.Default)

    /**
     * 64L × 1024L gives 65,536 bytes, computed as a Long.
     */
    private const val FEATURE_STATE_CACHE_BYTES = 64L * 1024L

    /** set of features that are categorized as free under basic plans. */
    private val FREE_BASIC_FEATURES = setOf(
        "INCOMING_CALLER_ID_SCREENING",
        "DIALER",
        "CALL_HISTORY",
        "ADDRESS_BOOK",
        "LOCAL_ALARMS",
        "BASIC_SPAM_WARNING",
    )
}
