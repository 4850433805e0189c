/*
 * A single process-wide object holds the shared constants and mutable state for tracking feature
 * usage: names of storage areas, string tags for feature modules and their alternate spellings,
 * timing and retry limits, and coroutine handles. Its flags and job references are marked
 * @Volatile, so a write made on one thread is seen by reads on others. Background work runs in a
 * scope built from a SupervisorJob on Dispatchers.Default, and that scope can be replaced as a
 * whole.
 */
package com.example.util

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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

    /*
     * Holds a fixed catalogue of paid features, plus observable rate, feature and session state that
     * the rest of the app reads. The catalogue is a private list of FeatureMetadata, built once on
     * first access to the object. Every entry in it has a ratePerMinuteInr of 0.0, so the catalogue by
     * itself prices nothing. Rates, cloud-supplied features, sessions and the active flag each sit in
     * a private MutableStateFlow. Only this object can write to those flows, and each is exposed as a
     * read-only StateFlow. Session data is kept both in a concurrent map and in a flow snapshot. The
     * two agree only when whoever changes one also pushes the change to the other.
     */

    /**
     * Built eagerly as a read-only List in the order written here, so iterating it follows this
     * order. The section comments group entries only loosely: MULTI_TAG_LABELING sits after the
     * alarms block, and later blocks repeat earlier headings. Each id appears once, but several
     * entries share the same name and description under different ids. Examples are
     * AUTO_SAVE_CRM_LEAD and AUTO_SAVE_CRM_LEADS, or AI_CALORIE_TRACKER, AI_CALORIE_LENS and
     * GEMINI_CALORIE_TRACKER. A search by id therefore finds exactly one entry, while a search by
     * name or description returns the first of several. Every ratePerMinuteInr is 0.0, so a per-minute
     * charge taken from this list for 30 minutes is 30 × 0.0 = 0.0.
     */
    private val ALL_PAID_FEATURES = listOf(
        // --- Business & Automation ---
        FeatureMetadata(
            tag = "AUTO_SAVE_CRM_LEAD",
            title = "Business Auto-Save Numbers & Leads",
            category = "Business & Automation",
            icon = "📇",
            description = "Automatic background capture & CRM contact generation from business calls & WhatsApp.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "WHATSAPP_CLOUD_CRM",
            title = "WhatsApp Cloud API CRM & Lead Sync",
            category = "Business & Automation",
            icon = "💬",
            description = "2-way Meta Graph API business messaging, automated customer CRM tags & sync.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "BUSINESS_CRM_PIPELINE",
            title = "Business CRM Quotations & Deal Pipeline",
            category = "Business & Automation",
            icon = "💼",
            description = "Lead stage tracking, custom quotation builder, advance payments & AMC contract tracking.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "CRM_QUOTATIONS",
            title = "Business CRM Quotations & Deal Builder",
            category = "Business & Automation",
            icon = "📝",
            description = "Formal price estimate generator, WhatsApp quotation dispatch, validity & deal tracking.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "CRM_CURRENT_CLIENTS",
            title = "Current Clients & Ongoing Project Contracts",
            category = "Business & Automation",
            icon = "🤝",
            description = "Won deals, advance payment reconciliation, milestone tracking & ongoing client management.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "CRM_DELIVERY_DISPATCH",
            title = "Delivery Fulfillment & Dispatch Tracker",
            category = "Business & Automation",
            icon = "🚚",
            description = "Courier docket tracking, delivery deadlines, project handover sign-off & dispatch receipts.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "CRM_AMC_CONTRACTS",
            title = "AMC Annual Maintenance Client Contracts",
            category = "Business & Automation",
            icon = "🛡️",
            description = "Annual recurring client retainers, renewal scheduling, SLA terms & routine service visits.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "STAFF_SUPERVISION_HUB",
            title = "Staff Accounts & Field Supervision Hub",
            category = "Business & Automation",
            icon = "👥",
            description = "Multi-device sales team pairing, shift reports, incentive goals & call insights.",
            ratePerMinuteInr = 0.0
        ),

        // --- Family & Child Safety ---
        FeatureMetadata(
            tag = "FAMILY_SHIELD_LIVE_GPS",
            title = "Family Shield Live GPS Tracking",
            category = "Family & Child Safety",
            icon = "📍",
            description = "Live location on a map for every family member you choose, with the last spot they shared.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "FAMILY_SHIELD_TELEMETRY",
            title = "Family Shield Activity Sync & SOS",
            category = "Family & Child Safety",
            icon = "📡",
            description = "Battery level, app activity & an instant emergency alert that reaches your family first.",
            ratePerMinuteInr = 0.0
        ),

        // --- Cloud & Security ---
        FeatureMetadata(
            tag = "CALL_BACKUP_CLOUD_SYNC",
            title = "Encrypted Cloud Contact & Log Backup",
            category = "Cloud & Security",
            icon = "☁️",
            description = "Offsite encrypted cloud backup of call history, business tags & address book.",
            ratePerMinuteInr = 0.0
        ),

        // --- Intelligence & Verification ---
        FeatureMetadata(
            tag = "WHOIS_REPUTATION_LOOKUP",
            title = "Deep Cloud Number & Reputation Lookup",
            category = "Intelligence & Verification",
            icon = "🔍",
            description = "Deep cloud directory search, enterprise verification & unlisted carrier lookup.",
            ratePerMinuteInr = 0.0
        ),

        // --- Alarms & Productivity ---
        FeatureMetadata(
            tag = "SMART_CALL_ALARM",
            title = "Smart Call Wake-up Alarms & Audio Calls",
            category = "Alarms & Productivity",
            icon = "⏰",
            description = "Automated wake-up phone calls, buddy alert escalation & repeated voice ring wake.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "VIDEO_ACTION_ALARM",
            title = "Video Action Alarms & Motion Verification",
            category = "Alarms & Productivity",
            icon = "📹",
            description = "AI camera motion verification, morning prayer posture, exercise jumping jacks & face detection.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "MEME_VIDEO_ALARM",
            title = "Meme Video Wake-up Alarms",
            category = "Alarms & Productivity",
            icon = "😂",
            description = "Hilarious custom video wake-up alarms with looping playback, loud audio, and fullscreen meme HUD.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "MULTI_TAG_LABELING",
            title = "Multi-Tag Contact Labeling & Cloud Sync",
            category = "Intelligence & Verification",
            icon = "🏷️",
            description = "Give every contact as many tags as you like. The first tag on a contact is always included; each extra tag is charged once, when you save it.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "EXPANDED_PINNED_CONTACTS",
            title = "Expanded Contact Book Pins (>3 Pinned)",
            category = "Contact Book & Productivity",
            icon = "📌",
            description = "Pin the people who matter to the top of your contact book. The first three pins are always included; the rest are charged only while your contacts are open.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "CLOUD_STORAGE_VAULT",
            title = "WhoCaller Drive",
            category = "Cloud & Security",
            icon = "📁",
            description = "Your own drive, living on this phone. Every file is filed under the mobile number of the person it belongs to, so their documents, invoices and receipts stay together. A copy kept in the cloud is a separate add-on, priced on its own line.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "CLOUD_DRIVE_SYNC",
            title = "WhoCaller Drive Cloud Sync",
            category = "Cloud & Security",
            icon = "☁️",
            description = "The part of the drive that keeps a copy of your files in the cloud, so they follow you to a new phone and are waiting on every device you sign in on. Priced on its own line, apart from the drive on the phone.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "SMART_CALL_FOLLOW_UPS",
            title = "Smart Call Follow-Up & Calendar Alarms",
            category = "Alarms & Productivity",
            icon = "📅",
            description = "Automated post-call follow-up reminders, calendar alarm scheduling, snooze & CRM pipeline task sync.",
            ratePerMinuteInr = 0.0
        ),

        // --- Recurring Seats (per head) ---
        FeatureMetadata(
            tag = "STAFF_MEMBER_SEAT",
            title = "Staff Member Seat (Active)",
            category = "Business & Automation",
            icon = "👥",
            description = "Each staff member gets their own place on your team, billed monthly, with their paired device charged each time a staff alarm is set up.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "FAMILY_MEMBER_WARD",
            title = "Family Member Ward (Active)",
            category = "Family & Child Safety",
            icon = "🛡️",
            description = "A seat of its own for every family member you add, with live location and shared activity.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "CALENDAR_ALARM_TRACKER",
            title = "WhoCaller Calendar & Alarm Tracker",
            category = "Alarms & Productivity",
            icon = "📅",
            description = "Full calendar tracking for all follow-ups, meme alarms, video alarms, and smart call reminders.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "GOOGLE_MEET_INSTANT",
            title = "Google Meet Instant Video Rooms",
            category = "Business & Automation",
            icon = "📹",
            description = "1-tap instant Google Meet HD video room generation and call dispatch.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "AI_CALORIE_TRACKER",
            title = "AI Calorie Lens & Macro Scanner",
            category = "AI & Health Productivity",
            icon = "🥗",
            description = "Computer vision calorie analysis, packaged food scanner, macro estimation & dietitian insights.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "STAFF_ALARMS",
            title = "Staff Alarms & Shift Task Reminders",
            category = "Business & Automation",
            icon = "💼",
            description = "Enterprise staff wake-up calls, shift check-in alarms, field task deadlines & supervision alerts.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "BUSINESS_MY_DRIVE",
            title = "Business Documents Drive",
            category = "Business & Automation",
            icon = "📁",
            description = "Cloud business documents storage, contracts archive & a shared team Drive.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "BUSINESS_WEBMAIL",
            title = "WhoCaller Work Webmail Dashboard",
            category = "Business & Automation",
            icon = "✉️",
            description = "Integrated enterprise webmail client, client email dispatch & message tracking.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "AUTO_DIGITAL_PAGE",
            title = "Auto Digital Visiting Card & Profile Page",
            category = "Business & Automation",
            icon = "🌐",
            description = "Instant interactive digital visiting card, social links, contact vCard export & QR sharing.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "VENOM_VOICE_AI",
            title = "Venom Voice Search",
            category = "AI & Intelligence",
            icon = "🎙️",
            description = "On-device AI voice synthesis, in-call caller announcements, automated voice assistant & voice search.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "AI_PHOTO_PROMPT_ENGINE",
            title = "AI Contact Avatar & Photo Prompt Studio",
            category = "AI & Intelligence",
            icon = "🎨",
            description = "Deep learning AI contact avatar generator, generative photo enhancement & custom caller posters.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "REALTIME_SPAM_SHIELD",
            title = "Real-Time Cloud Spam & Scam Radar",
            category = "Security & Protection",
            icon = "🛡️",
            description = "Live telemarketer interception, robocall blacklist sync & enterprise scam verification.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "REMOTE_PORTAL_SYNC",
            title = "Web Portal CRM Sync & Live Mirror",
            category = "Cloud & Security",
            icon = "💻",
            description = "Real-time bi-directional sync to desktop web portal, live multi-device session mirroring.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "CALLER_ANNOUNCER",
            title = "Caller Name Announcer",
            category = "Communication & Calls",
            icon = "📣",
            description = "The phone speaks the name of the person calling before you pick up, so you always know who is on the line.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "DOC_SCANNER_SMART_CROP",
            title = "High-Clarity Document Scanner",
            category = "Contact Book & Productivity",
            icon = "📄",
            description = "Point your camera at a paper and it comes out straight, sharp and ready to send - the edges are trimmed for you.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "REMOTE_CARE_ALARMS",
            title = "Remote Care Wake-Up Alarms",
            category = "Alarms & Productivity",
            icon = "⏰",
            description = "A wake-up call that reaches a loved one far away, so a parent or an elder is reminded to take the medicine and begin the day.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "MESSAGE_TEMPLATES",
            title = "Quick Message Templates",
            category = "Communication & Calls",
            icon = "💬",
            description = "Save the messages you send often, with a picture or without, and send one to WhatsApp, WhatsApp Business or any chat app in a single tap.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "WHATSAPP_DIRECT_CALL",
            title = "WhatsApp Direct Caller & Chat HUD",
            category = "Communication & Calls",
            icon = "📞",
            description = "Direct 1-tap WhatsApp message & call integration without saving unsaved numbers.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "LOCATION_WEATHER_RADAR",
            title = "Real-Time Location & Weather Radar HUD",
            category = "Intelligence & Verification",
            icon = "⛅",
            description = "Live caller geolocation weather radar, city timezone lookup & global coordinate intelligence.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "TRON_AI_CONSOLE",
            title = "Tron AI Console Look",
            category = "Personal",
            icon = "🖥️",
            description = "Turn the whole app into a bright, living workspace, with lit cards and a moving light behind every screen.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "CALLER_THEME_STUDIO",
            title = "Caller Theme Studio",
            category = "Personal",
            icon = "🎨",
            description = "Choose the look of the app - warm gold or a bright cyber night - and every screen follows it.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "WHO_CHECKING_MY_PHONE",
            title = "Who Checking My Phone",
            category = "Personal",
            icon = "🛡️",
            description = "A private picture of every sign-in try on this phone, so you always know who tried to get in.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "SPIDEY_AI",
            title = "Spidey AI Caller Insight",
            category = "Personal",
            icon = "🕷️",
            description = "A quiet helper that reads the incoming call for you and shows who is calling, and why.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "INSTANT_CHAT",
            title = "Instant Chat",
            category = "Personal",
            icon = "💬",
            description = "Start a private chat with anyone and keep every conversation together in one place.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "WHOCALLER_MARKETPLACE",
            title = "WhoCaller Marketplace",
            category = "Personal",
            icon = "🏪",
            description = "Ask in plain English for help nearby and let the people around you answer.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "WHATSAPP_STATUS_SAVER",
            title = "WhatsApp Status Saver",
            category = "Personal",
            icon = "🖼️",
            description = "Keep the photos and videos your contacts share, saved straight to your gallery.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "CANDY_MATCH_MINI",
            title = "Candy Match Mini",
            category = "Personal",
            icon = "🍬",
            description = "A small matching game for a short break whenever you have a minute.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "PETER_ENGLISH",
            title = "Peter English Lessons",
            category = "Personal",
            icon = "🎓",
            description = "Practice clear everyday and business English, from a first conversation to the boardroom.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "DAILY_HEALTH_TRACKER",
            title = "Daily Health Tracker",
            category = "Personal",
            icon = "❤️",
            description = "Keep your daily habits in one place - steps, water, tablets and a simple daily score.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "WHOCALLER_RUN",
            title = "WhoCaller Run",
            category = "Personal",
            icon = "🏃",
            description = "Map your outdoor run and keep the route, so you can see how far you went.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "BLUETOOTH_PHONE_FINDER",
            title = "Bluetooth Phone Finder",
            category = "Personal",
            icon = "📡",
            description = "Find a phone that is nearby by how strong its signal is, and walk towards it.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "SCRATCH_VOUCHER",
            title = "Lucky Scratch Voucher",
            category = "Personal",
            icon = "🎫",
            description = "Scratch your own card to open a cloud voucher and a few bonus minutes.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "DJ_PARTY",
            title = "WhoCaller DJ Party",
            category = "Personal",
            icon = "🎶",
            description = "Neon party lights, a soundboard and a camera that keeps up with the celebration.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(
            tag = "WHO_CALLER_DETOX",
            title = "WhoCaller Detox",
            category = "Personal",
            icon = "🌿",
            description = "Take a quiet break from the apps that pull you in, without losing your callers.",
            ratePerMinuteInr = 0.0
        ),

        FeatureMetadata(tag="CLOUD_CRM_SYNC", title="Shared Workspace Sync & Live Mirror", category="Cloud & Security", icon="🔄",
            description="The shared half of your workspace, kept in step with the cloud. The leads, the files and the messages your team works on are the same on every device you sign in on. It stays off until you turn it on.", ratePerMinuteInr=0.0),

        FeatureMetadata(tag="AI_CALORIE_LENS", title="AI Calorie Lens & Macro Scanner", category="AI & Health Productivity", icon="🥗",
            description="Computer vision calorie analysis, packaged food scanner, macro estimation & dietitian insights.", ratePerMinuteInr=0.0),
        FeatureMetadata(tag="GEMINI_CALORIE_TRACKER", title="AI Calorie Lens & Macro Scanner", category="AI & Health Productivity", icon="🥗",
            description="Computer vision calorie analysis, packaged food scanner, macro estimation & dietitian insights.", ratePerMinuteInr=0.0),
        FeatureMetadata(tag="AUTO_SAVE_CRM_LEADS", title="Business Auto-Save Numbers & Leads", category="Business & Automation", icon="📇",
            description="Automatic background capture & CRM contact generation from business calls & WhatsApp.", ratePerMinuteInr=0.0),
        FeatureMetadata(tag="CLOUD_BACKUP_VAULT", title="Encrypted Cloud Contact & Log Backup", category="Cloud & Security", icon="☁️",
            description="Offsite encrypted cloud backup of call history, business tags & address book.", ratePerMinuteInr=0.0),

        // --- Family & Child Safety ---
        FeatureMetadata(
            tag = "FAMILY_SHIELD_GPS",
            title = "Family Shield Live GPS Tracking",
            category = "Family & Child Safety",
            icon = "📍",
            description = "Live location on a map for every family member you choose, with the last spot they shared.",
            ratePerMinuteInr = 0.0
        ),
        FeatureMetadata(
            tag = "FAMILY_SHIELD_SYNC",
            title = "Family Shield Activity Sync & SOS",
            category = "Family & Child Safety",
            icon = "📡",
            description = "Battery level, app activity & an instant emergency alert that reaches your family first.",
            ratePerMinuteInr = 0.0
        ),

        // --- Business & Automation ---
        FeatureMetadata(
            tag = "STAFF_ALARM",
            title = "Staff Alarms & Shift Task Reminders",
            category = "Business & Automation",
            icon = "💼",
            description = "Enterprise staff wake-up calls, shift check-in alarms, field task deadlines & supervision alerts.",
            ratePerMinuteInr = 0.0
        )
    )

    /**
     * An empty map, which is the starting value of the live rate flow. Until another map is
     * published, Map.get on any feature id returns null rather than 0.0. Code that reads a rate
     * therefore picks its own fallback, for example with getOrDefault or the elvis operator, and a
     * missing rate stays distinguishable from a zero rate.
     */
    private val DEFAULT_RATES: Map<String, Double> = emptyMap()

    /**
     * Backing flow for live rates, writable only inside this object. A StateFlow holds one value
     * and replaces the whole map on each assignment; it does not merge entries. It emits only when
     * the new map is not equal to the current one. Publishing mapOf("X" to 1.0) twice in a row
     * gives observers one emission, not two. Changing a single rate means building a new map, for
     * example current + ("X" to 2.0), and assigning it.
     */
    private val _liveRatesState = MutableStateFlow(DEFAULT_RATES)

    /**
     * asStateFlow returns a read-only view, so outside code cannot cast it back to
     * MutableStateFlow and write rates. A new collector receives the current map at once, then
     * each later distinct map. A slow collector may skip intermediate maps, because StateFlow
     * keeps only the latest value.
     */
    val liveRatesState: StateFlow<Map<String, Double>> = _liveRatesState.asStateFlow()

    /**
     * Backing flow for features supplied from outside this object, kept apart from
     * ALL_PAID_FEATURES. It starts as an empty list, so collectors first see zero cloud features.
     * Nothing in this object merges the two lists; an observer that needs both has to combine them
     * itself.
     */
    private val _cloudFeaturesState = MutableStateFlow<List<FeatureMetadata>>(emptyList())

    /**
     * Read-only view of the cloud feature list. The same equality rule applies as for the rate
     * flows: assigning a list equal to the current one emits nothing. Because lists compare by
     * content and order, reordering the same features counts as a change.
     */
    val cloudFeaturesState: StateFlow<List<FeatureMetadata>> = _cloudFeaturesState.asStateFlow()

    /**
     * Backing flow for a second, separate rate map keyed by String. It starts empty, so a lookup
     * returns null until a map is assigned. It shares no state with the live or hourly rate flows;
     * updating one of the three leaves the other two unchanged.
     */
    private val _actionRatesState = MutableStateFlow<Map<String, Double>>(emptyMap())

    /**
     * Read-only view of the action rates. Collectors get the current map immediately. Repeated
     * assignment of an equal map produces no new emission, so observers see only real changes in
     * content.
     */
    val actionRatesState: StateFlow<Map<String, Double>> = _actionRatesState.asStateFlow()

    /**
     * Backing flow for a third rate map, also empty at start and independent of the other two. A
     * key present here may be missing from the live or action maps, and the reverse. Any code that
     * reads more than one of these maps has to handle each null lookup separately.
     */
    private val _publishedHourlyRatesState = MutableStateFlow<Map<String, Double>>(emptyMap())

    /**
     * Read-only view of the hourly rates. Like the other flows, it always holds exactly one
     * current map and conflates rapid updates, so only the latest value is guaranteed to reach a
     * collector.
     */
    val publishedHourlyRatesState: StateFlow<Map<String, Double>> = _publishedHourlyRatesState.asStateFlow()

    /**
     * Mutable session store keyed by String. ConcurrentHashMap allows put and remove from several
     * threads without an outside lock. It throws NullPointerException for a null key or value.
     * Putting an existing key again replaces the earlier FeatureSessionInfo, so there is at most
     * one session per key. Changes made here are not seen by sessionsFlow or isAnyFeatureActive
     * until someone assigns new values to those flows.
     */
    internal val activeSessions = ConcurrentHashMap<String, FeatureSessionInfo>()

    /**
     * Observable snapshot of the sessions, starting empty. Each update should assign a new Map,
     * for example activeSessions.toMap(). If the live ConcurrentHashMap itself were assigned,
     * observers would hold a map that keeps changing under them. A later assignment of that same
     * instance would also compare equal to itself and emit nothing.
     */
    private val _sessionsFlow = MutableStateFlow<Map<String, FeatureSessionInfo>>(emptyMap())

    /**
     * Read-only view of the session snapshot. A collector receives the current map at once and
     * then each distinct snapshot. The map it gets reflects the sessions only as of the moment
     * that snapshot was assigned, not as of the time it is read.
     */
    val sessionsFlow: StateFlow<Map<String, FeatureSessionInfo>> = _sessionsFlow.asStateFlow()

    /**
     * Starts as false and holds whatever was last assigned. Because it is a separate flow, it
     * agrees with activeSessions and sessionsFlow only when all of them are updated together.
     * Setting it to true while it is already true emits nothing.
     */
    private val _isAnyFeatureActive = MutableStateFlow(false)

    /**
     * Read-only view of the active flag. Collectors get the current Boolean immediately and then
     * only real changes, false to true or true to false. This lets observers react to transitions
     * without seeing repeated identical values.
     */
    val isAnyFeatureActive: StateFlow<Boolean> = _isAnyFeatureActive.asStateFlow()

    /*
     * Keeps observable in-memory copies of per-minute rates, flat action charges, published hourly
     * rates and the paid feature catalogue, and saves most of them to encrypted preferences.
     * initLiveRates restores the saved rate maps, then pending usage, then the catalogue. The update
     * methods merge new positive values into the current state and, when given a Context, write the
     * merged result back. Rate readers look up the canonical tag first and then the raw tag. The
     * catalogue getters fold cloud rows and ALL_PAID_FEATURES down to one row per canonical tag, and
     * isServiceEntitled checks premium access against that catalogue.
     */

    /**
     * The set is checked with the trimmed, upper-cased raw tag: normalizeTag folds every free
     * calling tag into GENERAL_COMPUTE, so callers pass the raw tag, not its canonical form.
     */
    fun isFreeBasicFeature(featureTag: String): Boolean =
        featureTag.trim().uppercase(Locale.ROOT) in FREE_BASIC_FEATURES

    private val _sessionSummaryFlow = MutableStateFlow(SessionSummary())

    val sessionSummaryFlow: StateFlow<SessionSummary> = _sessionSummaryFlow.asStateFlow()

    /**
     * Keyed by the canonical tag, while activeSessions is keyed by the raw featureTag.
     */
    private val pendingUsage = ConcurrentHashMap<String, PendingUsage>()

    // Entries are sized by their key length.
    internal val activeFeaturesCache = ByteBoundedLruCache<String, Boolean>(65536L) { key, _ ->
        key.length.toLong() * 2L + 16L
    }

    /**
     * Sized the same way as activeFeaturesCache: two per key character plus 16, with the Boolean
     * value ignored; for example, a 20-character key costs 56 against the 65536 passed in.
     */
    internal val consentedFeaturesCache = ByteBoundedLruCache<String, Boolean>(65536L) { key, _ ->
        key.length.toLong() * 2L + 16L
    }

    /**
     * Trimmed and normalized tag, or null when the tag is blank.
     */
    private fun canonicalTagFor(rawTag: String?): String? {
        // Null and whitespace-only tags both end up empty here, so null is returned before
        // normalizeTag is ever called.
        val tag = rawTag?.trim().orEmpty()
        if (tag.isEmpty()) return null
        return UnifiedBillingEngine.normalizeTag(tag)
    }

    /**
     * Paid product list for monetization UI and preloads.
     * Cloud rows replace the built-in catalogue when any are present.
     */
    fun getEffectiveFeatures(): List<FeatureMetadata> {
        // A non-empty cloud list fully replaces the built-in list here with no merge;
        // getCatalogueForUsage is the merging variant.
        val cloud = _cloudFeaturesState.value
        return foldToCanonicalServices(if (cloud.isEmpty()) ALL_PAID_FEATURES else cloud)
    }

    private fun foldToCanonicalServices(features: List<FeatureMetadata>): List<FeatureMetadata> {
        // LinkedHashMap keeps first-insertion order, so the output follows input order with later
        // duplicates removed.
        val out = LinkedHashMap<String, FeatureMetadata>()
        for (f in features) {
            // A blank tag has no canonical form and is keyed by its raw text, so only blank tags
            // that are exactly equal collapse together.
            val canonical = canonicalTagFor(f.tag) ?: f.tag
            // Prefer server/menu order: first row wins for service rate and title.
            if (out.containsKey(canonical)) continue
            out[canonical] = f
        }
        return out.values.toList()
    }

    /**
     * Effective catalogue used for usage rows and aggregate quota math.
     * Cloud features are merged with [ALL_PAID_FEATURES] so built-in services
     * are never omitted when a partial list only returns a subset of tags.
     */
    fun getCatalogueForUsage(): List<FeatureMetadata> {
        val cloud = _cloudFeaturesState.value
        // With no cloud rows, the result is the folded built-in list, the same as
        // getEffectiveFeatures.
        if (cloud.isEmpty()) return getEffectiveFeatures()
        val merged = LinkedHashMap<String, FeatureMetadata>()
        for (f in cloud) {
            // Keyed by raw tag, so a later cloud row with an identical tag overwrites the earlier
            // one but keeps the earlier position.
            merged[f.tag] = f
        }
        for (f in ALL_PAID_FEATURES) {
            // A built-in row is added only if no cloud row normalizes to the same tag, so a cloud
            // spelling of the same service blocks the built-in row; each built-in row scans all
            // keys.
            val present = merged.keys.any { UnifiedBillingEngine.normalizeTag(it) == UnifiedBillingEngine.normalizeTag(f.tag) }
            if (!present) {
                merged[f.tag] = f
            }
        }
        // Cloud rows come before built-in ones, so the first-wins fold keeps the cloud row
        // whenever two rows share a canonical tag.
        return foldToCanonicalServices(merged.values.toList())
    }

    /**
     * Returns the current monetary per-minute rate in INR for the given feature tag, defaults to 0.0.
     */
    fun getRate(featureTag: String): Double {
        val canonical = canonicalTagFor(featureTag)
        // The raw-tag fallback finds rates stored under unnormalized keys; a tag missing under
        // both keys prices at 0.0.
        return _liveRatesState.value[canonical ?: featureTag] ?: _liveRatesState.value[featureTag] ?: 0.0
    }

    /**
     * Returns the flat action charge for the given feature tag, defaults to 0.0.
     */
    fun getActionRate(featureTag: String): Double {
        val canonical = canonicalTagFor(featureTag)
        // Same two-step lookup as getRate, applied to the action-charge map.
        return _actionRatesState.value[canonical ?: featureTag] ?: _actionRatesState.value[featureTag] ?: 0.0
    }

    /**
     * Updates action-tier rates and persists to EncryptedSharedPreferences.
     */
    fun updateActionRates(newRates: Map<String, Double>, context: Context? = null) {
        // Empty input changes nothing and skips persistence as well.
        if (newRates.isEmpty()) return
        val current = _actionRatesState.value.toMutableMap()
        for ((tag, rate) in newRates) {
            // Non-positive values are skipped, so this method can add or raise entries but never
            // remove or zero one.
            if (rate > 0.0) current[tag] = rate
        }
        // Assigns a new map instead of mutating the old one, so StateFlow collectors see a
        // distinct value.
        _actionRatesState.value = current

        if (context != null) {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                val json = JSONObject()
                for ((tag, rate) in current) {
                    json.put(tag, rate)
                }
                // Saves the whole merged map, not only newRates, under the key initLiveRates
                // reads; apply writes asynchronously.
                prefs.edit().putString("cached_live_module_action_rates", json.toString()).apply()
            } catch (e: Exception) {
                // Only logs; the in-memory state was already updated above, so memory and storage
                // can differ after a failure.
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }
    }

    /**
     * Stores published per-hour rates in INR; non-positive values are ignored.
     */
    fun updatePublishedHourlyRates(newRates: Map<String, Double>) {
        if (newRates.isEmpty()) return
        val current = _publishedHourlyRatesState.value.toMutableMap()
        for ((tag, rate) in newRates) {
            if (rate > 0.0) current[tag] = rate
        }
        // Not written to preferences, so published hourly rates last only for the life of the
        // process.
        _publishedHourlyRatesState.value = current
    }

    fun getHourlyRate(featureTag: String): Double {
        val canonical = canonicalTagFor(featureTag)
        val published = _publishedHourlyRatesState.value[canonical ?: featureTag]
            ?: _publishedHourlyRatesState.value[featureTag]
        // A positive published hourly rate wins; otherwise the per-minute rate is scaled, for
        // example 0.5 per minute becomes 30.0 per hour, and with neither the result is 0.0.
        if (published != null && published > 0.0) return published
        val rate = getRate(featureTag)
        if (rate > 0.0) return rate * 60.0
        return 0.0
    }

    fun formatHourlyRate(ratePerHour: Double): String {
        // Locale.US fixes the decimal separator to a dot on every device; 30.0 becomes "30.00".
        return String.format(Locale.US, "%.2f", ratePerHour)
    }

    /**
     * Display-only helper: returns a human readable rate with up to 3 decimal places.
     */
    fun formatRate(rate: Double): String {
        // Values under 0.01 keep a third decimal so tiny rates do not show as zero, for example
        // 0.005 gives "0.005" while 0.25 gives "0.25"; negative values also take this branch.
        return if (rate < 0.01) {
            String.format(Locale.US, "%.3f", rate)
        } else {
            String.format(Locale.US, "%.2f", rate)
        }
    }

    /**
     * Unified entitlement gate. Returns `false` without premium access, when the usage
     * catalogue is empty, or when the tag is not part of it.
     */
    fun isServiceEntitled(context: Context, featureTag: String): Boolean {
        // The premium check runs first, so the catalogue is built only for premium users.
        if (!ComputeBillingManager.isPremiumFeatureAllowed(context)) {
            return false
        }
        val tag = UnifiedBillingEngine.normalizeTag(featureTag)
        val catalogue = getCatalogueForUsage()
        if (catalogue.isEmpty()) return false
        // Matching uses normalized forms on both sides, so differently spelled tags for one
        // service still match.
        return catalogue.any { UnifiedBillingEngine.normalizeTag(it.tag) == tag }
    }

    /**
     * Initializes cached configurations from EncryptedSharedPreferences.
     */
    fun initLiveRates(context: Context) {
        // Each restore step has its own try, so a corrupt entry in one step does not stop the
        // steps after it.
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val savedRatesJson = prefs.getString("cached_live_module_rates", null)
            if (!savedRatesJson.isNullOrBlank()) {
                val json = JSONObject(savedRatesJson)
                val parsed = mutableMapOf<String, Double>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // optDouble turns non-numeric values into 0.0, which the positive check then
                    // drops.
                    val r = json.optDouble(k, 0.0)
                    if (r > 0.0) {
                        parsed[k] = r
                    }
                }
                // Replaces the live map outright, so saved JSON with no positive entries leaves an
                // empty map, whereas action rates below are replaced only when something parsed.
                _liveRatesState.value = parsed
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        // Action-tier rates
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val savedActionRatesJson = prefs.getString("cached_live_module_action_rates", null)
            if (!savedActionRatesJson.isNullOrBlank()) {
                val json = JSONObject(savedActionRatesJson)
                val parsed = mutableMapOf<String, Double>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val r = json.optDouble(k, 0.0)
                    if (r > 0.0) {
                        parsed[k] = r
                    }
                }
                // An object with no usable entries keeps the current action rates.
                if (parsed.isNotEmpty()) {
                    _actionRatesState.value = parsed
                }
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        // Restore usage that was still pending
        restorePendingUsage(context)

        // Initialize cached services feature menu list from EncryptedSharedPreferences
        initCloudFeatures(context)
    }

    /**
     * Initializes cached services feature menu list from EncryptedSharedPreferences.
     */
    fun initCloudFeatures(context: Context) {
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val savedFeaturesJson = prefs.getString("cached_cloud_features_json", null)
            if (!savedFeaturesJson.isNullOrBlank()) {
                val jsonArray = JSONArray(savedFeaturesJson)
                val parsed = mutableListOf<FeatureMetadata>()
                for (i in 0 until jsonArray.length()) {
                    // getString throws when a field is missing, so one malformed row abandons the
                    // whole list and leaves the current catalogue as it was; only the rate field
                    // is optional, defaulting to 0.0.
                    val obj = jsonArray.getJSONObject(i)
                    parsed.add(
                        FeatureMetadata(
                            tag = obj.getString("tag"),
                            title = obj.getString("title"),
                            category = obj.getString("category"),
                            icon = obj.getString("icon"),
                            description = obj.getString("description"),
                            ratePerMinuteInr = obj.optDouble("ratePerMinuteInr", 0.0)
                        )
                    )
                }
                // An empty saved array does not clear a catalogue already in memory.
                if (parsed.isNotEmpty()) {
                    _cloudFeaturesState.value = parsed
                }
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    /**
     * Updates live rates and persists the map to EncryptedSharedPreferences.
     */
    fun updateLiveRates(newRates: Map<String, Double>, context: Context? = null) {
        if (newRates.isEmpty()) return
        val current = _liveRatesState.value.toMutableMap()
        for ((tag, rate) in newRates) {
            // Same merge rule as updateActionRates: only positive rates are added or replaced.
            if (rate > 0.0) current[tag] = rate
        }
        _liveRatesState.value = current

        if (context != null) {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                val json = JSONObject()
                for ((tag, rate) in current) {
                    json.put(tag, rate)
                }
                // Saved under the key that initLiveRates parses on the next start.
                prefs.edit().putString("cached_live_module_rates", json.toString()).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }
    }

    /**
     * For staff-seat services, the user-visible per-minute price (INR) from server rate.
     */
    fun getSeatPerMinuteRate(featureTag: String): Double? {
        val raw = getRate(featureTag)
        // Unknown tags give 0.0 from getRate, so they and non-positive rates return null; only
        // positive rates go through StaffSeatBillingRules.seatPriceToShow.
        if (raw <= 0.0) return null
        return StaffSeatBillingRules.seatPriceToShow(raw)
    }

    /**
     * Updates live cloud features metadata list and persists to EncryptedSharedPreferences.
     */
    fun updateCloudFeatures(newFeatures: List<FeatureMetadata>, context: Context? = null) {
        // An empty list is ignored, so the catalogue cannot be cleared here; any other list
        // replaces the old one whole.
        if (newFeatures.isEmpty()) return
        _cloudFeaturesState.value = newFeatures

        if (context != null) {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                val jsonArray = JSONArray()
                // Writes the same six fields that initCloudFeatures reads back, so a saved
                // catalogue restores to the same rows.
                for (f in newFeatures) {
                    val obj = JSONObject()
                    obj.put("tag", f.tag)
                    obj.put("title", f.title)
                    obj.put("category", f.category)
                    obj.put("icon", f.icon)
                    obj.put("description", f.description)
                    obj.put("ratePerMinuteInr", f.ratePerMinuteInr)
                    jsonArray.put(obj)
                }
                prefs.edit().putString("cached_cloud_features_json", jsonArray.toString()).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }
    }

    /*
     * Meters feature usage in memory and settles it with ComputeBillingManager. Timed meters build up
     * seconds and whole minutes in pendingUsage, and chargeAction adds action counts there. Each
     * change is saved, and the background ticker is kept running. Separately, activeSessions records
     * sessions by the tag as passed in, and syncState copies them into state flows. flushPendingUsage
     * banks running time and sends one batch, then settles all of it, part of it or none of it. Only
     * one flush runs at a time because of the flushInFlight flag.
     */

    internal fun syncState() {
        // Take one snapshot so every flow is built from the same sessions
        val snapshot = activeSessions.toMap()
        _sessionsFlow.value = snapshot

        // A session counts as running only when it is not paused, so a set of sessions that are
        // all paused gives isAny false.
        val running = snapshot.values.count { !it.isPaused }
        val paused = snapshot.values.count { it.isPaused }
        val tags = snapshot.keys
        val isAny = running > 0

        _isAnyFeatureActive.value = isAny

        // Only publish a new summary when its values actually changed
        val current = _sessionSummaryFlow.value
        // isAny follows from running, so it needs no check of its own. For example, one running
        // and one paused session publish SessionSummary(1, 1, both tags, true).
        if (current.runningCount != running || current.pausedCount != paused || current.activeTags != tags) {
            _sessionSummaryFlow.value = SessionSummary(running, paused, tags, isAny)
        }
    }

    /**
     * Starts a feature's local meter and records a session for it, unless the feature
     * is free or accrual is suspended.
     */
    fun startLocalMeter(context: Context, featureTag: String, remarks: String = "") {
        // A tag without a canonical form is never metered.
        val tag = canonicalTagFor(featureTag) ?: return
        // The basic calling features are free, so a clock never runs on them.
        if (isFreeBasicFeature(featureTag)) {
            SafeLog.i("FeatureUsageTracker", "The basic calling features are free and are never metered")
            return
        }
        // No new clock starts while accrual is suspended.
        if (accrualSuspended) return
        // One timestamp serves as the meter's runningSinceMs and as the session's start time.
        val startAt = System.currentTimeMillis()
        val existing = pendingUsage[tag]
        // A meter that is already running is left as it is, so a second start does not reset
        // runningSinceMs or drop time. Blank remarks keep the earlier remarks.
        if (existing == null || !existing.running) {
            val base = existing ?: PendingUsage(tag)
            pendingUsage[tag] = base.copy(
                running = true,
                remarks = if (remarks.isBlank()) existing?.remarks ?: "" else remarks,
                runningSinceMs = startAt
            )
        }
        // Record a session for this feature if it has none yet.
        if (!activeSessions.containsKey(featureTag)) {
            // The new session's minute fields start from minutes already banked for this tag, or
            // 0.
            val minutes = existing?.minutes ?: 0
            activeSessions[featureTag] = FeatureSessionInfo(
                featureTag,
                startAt,
                0L,
                minutes,
                minutes,
                false,
                SystemClock.elapsedRealtime()
            )
            // Flows are republished only when a session was actually added.
            syncState()
        }
        persistPendingUsage(context)
        ensureTickerRunning(context)
    }

    /**
     * Stops a feature's local meter. When this is the last running meter, the pending
     * usage is flushed to billing.
     */
    fun stopLocalMeter(context: Context, featureTag: String) {
        // Stopping a tag that has no entry, or whose meter is not running, does nothing.
        val tag = canonicalTagFor(featureTag) ?: return
        val entry = pendingUsage[tag] ?: return
        if (entry.running) {
            // Time is settled up to now before running is cleared, so the last seconds are kept.
            // Any leftover runSeconds under 60 stay in the entry for the next run.
            val banked = settleRun(entry, System.currentTimeMillis())
            pendingUsage[tag] = banked.copy(running = false, runningSinceMs = 0L)
            activeSessions.remove(featureTag)
            syncState()
            persistPendingUsage(context)
            // The flush runs on the tracker's scope, not on the caller's thread.
            if (!hasRunningMeters() && hasPendingUsage()) {
                // No meter is running any more, so whatever has built up is sent now.
                scope.launch(Dispatchers.IO) {
                    flushPendingUsage(context)
                }
            }
        }
    }

    /**
     * Adds finished work to this feature's pending usage. This is only a local counter
     * until its batch is accepted.
     */
    fun chargeAction(context: Context, featureTag: String, actionCount: Int = 1, remarks: String = "") {
        // Zero or negative counts are ignored.
        if (actionCount <= 0) return
        val tag = canonicalTagFor(featureTag) ?: return
        // The basic calling features never reach pendingUsage.
        if (isFreeBasicFeature(featureTag)) {
            SafeLog.i("FeatureUsageTracker", "The basic calling features are free and are never metered")
            return
        }
        val existing = pendingUsage[tag]
        val base = existing ?: PendingUsage(tag)
        // For example, 3 pending actions plus an actionCount of 2 store 5.
        val next = (existing?.actions ?: 0) + actionCount
        pendingUsage[tag] = base.copy(
            actions = next,
            remarks = if (remarks.isBlank()) existing?.remarks ?: "" else remarks
        )
        persistPendingUsage(context)
        ensureTickerRunning(context)
    }

    /**
     * Sends the pending usage to billing as one batch and settles what was charged.
     * Returns true once nothing from the batch is still owed.
     */
    suspend fun flushPendingUsage(context: Context): Boolean {
        val ctx = context.applicationContext
        // A second call made while a flush is running returns false at once without waiting. The
        // finally block clears the flag.
        if (flushInFlight) return false
        flushInFlight = true
        return try {
            // Banking first makes the batch include running time up to this moment.
            bankRunningMeters(ctx)
            // An earlier batch that is still owed is resent before a new one is frozen. If there
            // is nothing to freeze, the call returns true.
            val batch = inFlightBatch ?: freezeBatch(ctx) ?: return true
            if (batch.items.isEmpty()) return true

            val units = batch.items.map {
                ComputeBillingManager.BillingUnit(it.featureTag, it.minutes, it.durationSeconds, it.actions)
            }
            ComputeBillingManager.deductComputeBatch(ctx, units, batch.prefix)
            // The outcome is read from lastBatchOutcome after the call and may be null.
            val outcome = ComputeBillingManager.lastBatchOutcome.value

            val plan = decideBatchSettlement(batch.items.map { it.featureTag }, outcome)

            // While metering is paused, the batch is neither settled nor marked refused.
            if (outcome?.isMeteringPaused == true) {
                SafeLog.i("FeatureUsageTracker", "The metering is paused, so the batch was not sent and the pending usage is kept")
                return false
            }

            if (plan.isAuthFailure) {
                // The master refused the session itself; the batch stays owed.
                markBatchRefused(ctx, batch, plan.settledTags)
                SafeLog.w(
                    "FeatureUsageTracker",
                    "The master refused this session, so the batch stays owed and the meter keeps running"
                )
                return false
            }

            // Only a fully accepted batch resets lastFlushAtMs and resumes accrual directly.
            if (plan.isWholeBatchAccepted) {
                settleBatch(ctx, batch)
                lastFlushAtMs = System.currentTimeMillis()
                resumeAccrual(ctx)
                applyPaymentHold(ctx, plan)
                return true
            }

            // Items that were charged are settled before the rest of the batch is looked at.
            if (plan.settledTags.isNotEmpty()) {
                settleChargedItems(ctx, batch, plan.settledTags)
                SafeLog.i("FeatureUsageTracker", "The master charged part of the batch, and the rest is still owed")
            }

            val retainedFrozenBatch = keepOnlyTheWorkThatIsStillOwed(ctx, batch, plan)
            // When the partial charges left nothing owed, the in-flight batch is cleared and the
            // call ends as a success.
            if (retainedFrozenBatch.items.isEmpty()) {
                inFlightBatch = null
                persistPendingUsage(ctx)
                lastFlushAtMs = System.currentTimeMillis()
                resumeAccrual(ctx)
                applyPaymentHold(ctx, plan)
                return true
            }

            // Whatever is still owed is kept as the refused batch, and the call reports failure.
            markBatchRefused(ctx, retainedFrozenBatch, plan.settledTags)
            handleUnpaidBatch(ctx, plan)
            false
        } catch (e: Exception) {
            // Any exception ends the call with false and tells the user that nothing was charged.
            SafeLog.w("FeatureUsageTracker", "The batch could not be sent: ${e.message}")
            ComputeBillingManager.publishBillingNotice(
                "We couldn't send your latest usage to your account, so " +
                    "nothing has been charged. It will be sent again shortly."
            )
            false
        } finally {
            flushInFlight = false
        }
    }

    /**
     * Called when the app moves to background.
     */
    fun onAppBackground(context: Context) {
        val ctx = context.applicationContext
        // Cancelling the previous job keeps at most one background flush running.
        backgroundFlushJob?.cancel()
        backgroundFlushJob = scope.launch(Dispatchers.IO) {
            flushOnBackground(ctx)
        }
    }

    /**
     * Called when the app returns to foreground. Restores any pending usage and resumes the ticker.
     */
    fun onAppForeground(context: Context) {
        val ctx = context.applicationContext
        // Returning to the foreground cancels a background flush that is still running.
        backgroundFlushJob?.cancel()
        restorePendingUsage(ctx)
        // The ticker restarts only when something is pending or a meter is running.
        if (hasPendingUsage() || hasRunningMeters()) {
            ensureTickerRunning(ctx)
        }
    }

    /**
     * Starts the ticker unless it is already running.
     */
    fun ensureTickerRunning(context: Context) {
        if (isTickerRunning && tickerJob?.isActive == true) return
        isTickerRunning = true
        // The ticker only ever holds the application context.
        val ctx = context.applicationContext
        if (lastFlushAtMs == 0L) lastFlushAtMs = System.currentTimeMillis()
        tickerJob = scope.launch(Dispatchers.IO) {
            runTicker(ctx)
        }
    }

    /**
     * The ticker's loop: once a minute it banks the running meters, and when FLUSH_INTERVAL_MS has
     * passed since the last flush it sends what is pending. It ends, clearing isTickerRunning,
     * once no meter runs and nothing is owed.
     */
    private suspend fun runTicker(context: Context) {
        try {
            while (hasRunningMeters() || hasPendingUsage()) {
                delay(BACKGROUND_FLUSH_DELAY_MS)
                bankRunningMeters(context)
                val now = System.currentTimeMillis()
                if (hasPendingUsage() && now - lastFlushAtMs >= FLUSH_INTERVAL_MS) {
                    // A failed flush waits a full interval before the next try.
                    lastFlushAtMs = now
                    flushPendingUsage(context)
                }
            }
        } finally {
            isTickerRunning = false
        }
    }

    /**
     * Sends the pending usage BACKGROUND_FLUSH_DELAY_MS after the app left the foreground; coming
     * back before then cancels it.
     */
    private suspend fun flushOnBackground(context: Context) {
        delay(BACKGROUND_FLUSH_DELAY_MS)
        if (hasPendingUsage() || hasRunningMeters()) flushPendingUsage(context)
    }

    /**
     * Settles the time of every running meter up to now, and saves the pending usage
     * when anything changed.
     */
    internal fun bankRunningMeters(context: Context) {
        val now = System.currentTimeMillis()
        var changed = false
        // A ConcurrentHashMap can be written to while it is being iterated, so entries are
        // replaced in the loop.
        for ((tag, entry) in pendingUsage) {
            if (entry.running) {
                val banked = settleRun(entry, now)
                // Only changed entries are written, and the state is saved only when at least one
                // changed.
                if (banked != entry) {
                    pendingUsage[tag] = banked
                    changed = true
                }
            }
        }
        if (changed) persistPendingUsage(context)
    }

    /**
     * Counts the seconds a meter has run since it last checked in, and moves every
     * whole billable minute the sub-minute time has covered into the minutes total. The
     * part of a minute that has not elapsed yet is kept, so time is counted once and
     * never lost between checks.
     */
    private fun settleRun(entry: PendingUsage, now: Long): PendingUsage {
        // A stopped meter is returned unchanged.
        if (!entry.running) return entry
        // A run without a start time has no elapsed seconds.
        val elapsedSeconds = if (entry.runningSinceMs > 0L) {
            ((now - entry.runningSinceMs) / 1000L).coerceAtLeast(0L)
        } else {
            0L
        }
        // With no whole second elapsed, runningSinceMs stays where it was, so fractions of a
        // second add up until they make a full second.
        val withSeconds = if (elapsedSeconds > 0L) {
            entry.copy(
                durationSeconds = entry.durationSeconds + elapsedSeconds.toInt(),
                runSeconds = entry.runSeconds + elapsedSeconds.toInt(),
                runningSinceMs = now
            )
        } else {
            entry
        }
        // For example, runSeconds 50 plus 75 elapsed gives 125, so 2 minutes are added and 5
        // seconds are kept. durationSeconds keeps the full total.
        val wholeMinutes = withSeconds.runSeconds / 60
        if (wholeMinutes <= 0) return withSeconds
        return withSeconds.copy(
            minutes = withSeconds.minutes + wholeMinutes,
            runSeconds = withSeconds.runSeconds - wholeMinutes * 60
        )
    }

    /*
     * Keeps per-feature usage that has not been charged yet, freezes the owed part into one in-flight
     * batch for the billing master, and applies the master's answer back to the pending tallies. An
     * answer goes through decideBatchSettlement to become a plan. That plan drives deducting settled
     * items, narrowing or re-freezing the batch, and decidePaymentHold, which sets or clears the saved
     * payment lock and the accrual hold. pendingUsage, inFlightBatch and accrualSuspended are shared
     * state, and most changes to them are followed by persistPendingUsage. decidePaymentHold,
     * accountCannotPayFor and shouldShowPaymentLock read only their arguments, so they need no
     * Context.
     */

    /**
     * Freezes the usage that is still owed into a new in-flight batch, leaving out the tags in [settledTags].
     * Returns null when there was nothing to freeze.
     */
    private fun freezeBatch(context: Context, settledTags: Set<String> = emptySet()): InFlightBatch? {
        // Only tallies with minutes or actions above zero count as owed, so a feature that is
        // merely running with nothing accrued is not sent. Tags the master already settled are
        // dropped so they are not charged twice.
        val owedTags = workThatMayBeMarkedAgain(
            pendingUsage.values.filter { it.minutes > 0 || it.actions > 0 }.map { it.featureTag },
            settledTags,
        ).toSet()
        // Items are sorted by feature tag, so the same pending state always gives the same item
        // order. Each item snapshots minutes, actions and duration now, and later deductions
        // subtract exactly these snapshot amounts.
        val items = pendingUsage.values
            .filter { it.featureTag in owedTags }
            .sortedBy { it.featureTag }
            .map { BatchItem(it.featureTag, it.minutes, it.actions, it.durationSeconds) }
        // With nothing owed no batch is created, and any batch already in flight stays as it was.
        if (items.isEmpty()) return null
        // Each new batch gets a fresh idempotency prefix from ComputeBillingManager.
        val batch = InFlightBatch(newBatchPrefix(), items)
        // Assigned before persistPendingUsage is called, so the persist sees the new batch.
        inFlightBatch = batch
        persistPendingUsage(context)
        return batch
    }

    /** The owed tags that the master has not already settled. */
    internal fun workThatMayBeMarkedAgain(owedTags: List<String>, settledTags: Set<String>): List<String> {
        return owedTags.filter { it !in settledTags }
    }

    /** Deducts every item of the batch from the pending usage and clears the in-flight batch. */
    private fun settleBatch(context: Context, batch: InFlightBatch) {
        for (item in batch.items) {
            // A tag removed from pending since the freeze is skipped rather than recreated.
            val usage = pendingUsage[item.featureTag] ?: continue
            // Usage accrued after the freeze stays pending, because only the snapshot is
            // subtracted. Example: pending 10 minutes and 2 actions, item 7 minutes and 3 actions,
            // leaves 3 minutes and 0 actions, since -1 is coerced to 0.
            val remaining = usage.copy(
                minutes = (usage.minutes - item.minutes).coerceAtLeast(0),
                actions = (usage.actions - item.actions).coerceAtLeast(0),
            )
            // The entry is dropped only when nothing is owed, it is not running and it has no run
            // seconds, so a running feature keeps its entry even at zero.
            if (remaining.minutes <= 0 && remaining.actions <= 0 && !remaining.running && remaining.runSeconds <= 0) {
                pendingUsage.remove(item.featureTag)
                continue
            }
            pendingUsage[item.featureTag] = remaining
        }
        // Clearing the in-flight batch lets the next freeze start a new one.
        inFlightBatch = null
        persistPendingUsage(context)
    }

    /** Counts a refusal; after three attempts the owed work is frozen into a fresh batch. */
    private fun markBatchRefused(context: Context, batch: InFlightBatch, settledTags: Set<String>) {
        // The first and second refusals keep the same batch and prefix with the counter raised,
        // and the third rebuilds it. Example: attempts 2 becomes 3, which skips the early return.
        val attempts = batch.attempts + 1
        if (attempts < 3) {
            inFlightBatch = batch.copy(attempts = attempts)
            persistPendingUsage(context)
            return
        }
        // The rebuild takes the current pending usage minus settledTags under a new prefix. If
        // nothing is owed it returns null, and the old batch stays in flight with its old attempt
        // count.
        if (freezeBatch(context, settledTags) != null) {
            SafeLog.w(TAG, "The batch was refused several times and has been prepared again")
        }
    }

    private fun newBatchPrefix(): String {
        return ComputeBillingManager.newBatchIdempotencyPrefix()
    }

    /**
     * Refreshes the billing-cycle overview first, then syncs the wallet.
     */
    private fun refreshServerFigures(context: Context) {
        ComputeBillingManager.fetchBillingCycleOverview(context, true)
        ComputeBillingManager.syncWalletFromCloud(context)
    }

    /**
     * The match ignores case and surrounding whitespace, and null or blank is never a money
     * refusal.
     */
    private fun isMoneyRefusalReason(reason: String?): Boolean {
        if (reason.isNullOrBlank()) return false
        return reason.trim().equals("INSUFFICIENT_COMPUTE_BALANCE", ignoreCase = true)
    }

    /**
     * Works out which of the sent tags the master settled, which stay owed and why, and what the answer
     * means for the payment lock.
     */
    internal fun decideBatchSettlement(
        sentTags: List<String>,
        outcome: ComputeBillingManager.BillingBatchOutcome?,
    ): BatchSettlementPlan {
        // Sent tags pass through canonicalTagFor and duplicates collapse, while tags it maps to
        // null are left out of every set in the plan.
        val sent = sentTags.mapNotNull(::canonicalTagFor).toSet()
        // With no answer at all, everything stays owed and the plan is flagged as a transport
        // failure.
        if (outcome == null) {
            return BatchSettlementPlan(
                pendingTags = sent,
                isTransportFailure = true,
            )
        }
        // Paused metering keeps everything owed but sets no failure flag.
        if (outcome.isMeteringPaused) {
            return BatchSettlementPlan(
                pendingTags = sent,
            )
        }
        if (outcome.isAuthFailure) {
            return BatchSettlementPlan(
                pendingTags = sent,
                isAuthFailure = true,
            )
        }

        // Unpriced tags count as acknowledged alongside charged ones. Example: sent {a,b,c},
        // charged {a}, unpriced {b}, not success, gives settled {a,b} and still owed {c}.
        val acknowledged = (outcome.chargedTags + outcome.unpricedTags)
            .mapNotNull(::canonicalTagFor).toSet()
        // A successful batch settles everything sent; otherwise only the tags the master acknowledged.
        val settled = if (outcome.isSuccess) sent else sent intersect acknowledged
        val stillOwed = sent - settled
        // For each owed tag the reason is its own rejection reason, else the batch reason, else
        // CHARGE_NOT_TAKEN, and blank strings fall through to the next choice.
        val reasons = stillOwed.associateWith { tag ->
            outcome.rejectionReasons[tag]?.takeIf { it.isNotBlank() }
                ?: outcome.reason.takeIf { it.isNotBlank() }
                ?: "CHARGE_NOT_TAKEN"
        }
        // Any one of the insufficient-balance flag, the batch reason or a per-tag reason equal to
        // INSUFFICIENT_COMPUTE_BALANCE marks the refusal as monetary.
        val hasMonetaryRefusal = outcome.isInsufficientBalance ||
            isMoneyRefusalReason(outcome.reason) ||
            reasons.values.any(::isMoneyRefusalReason)
        // A failed answer that names no charged or rejected tag is treated as a transport failure.
        val answered = outcome.isSuccess || outcome.isInsufficientBalance ||
            outcome.chargedTags.isNotEmpty() || outcome.rejectedTags.isNotEmpty()
        // The arguments are positional, so their order must match BatchSettlementPlan's
        // constructor. The monetary flag is passed twice and the unanswered case as !answered.
        return BatchSettlementPlan(
            settled,
            stillOwed,
            reasons,
            outcome.isSuccess && stillOwed.isEmpty(),
            hasMonetaryRefusal,
            false,
            !answered,
            hasMonetaryRefusal,
            !outcome.isSuccess,
            answered,
        )
    }

    internal fun decideBatchOutcome(
        outcome: ComputeBillingManager.BillingBatchOutcome?,
        accountCannotPay: Boolean,
    ): BatchOutcomeDecision {
        // With an empty sent list the plan's tag sets are empty, so only the outcome's flags shape
        // the result. The first value is true only when the hold decision is SET.
        val plan = decideBatchSettlement(emptyList(), outcome)
        return BatchOutcomeDecision(
            decidePaymentHold(plan, accountCannotPay, false) == PaymentHoldDecision.SET,
            plan.keepsPendingUsage,
            plan.asksMasterForFigures,
        )
    }

    /** What a batch answer does to the payment lock. */
    internal enum class PaymentHoldDecision { SET, CLEARED, UNCHANGED }

    internal fun decidePaymentHold(
        plan: BatchSettlementPlan,
        accountCannotPay: Boolean,
        accountInGoodStanding: Boolean,
    ): PaymentHoldDecision {
        // Order matters: a monetary refusal wins even over auth or transport failures, and only
        // after those are the wallet figures consulted. Example: a transport failure with
        // accountCannotPay true gives UNCHANGED.
        if (plan.isMonetaryRefusal) return PaymentHoldDecision.SET
        // An auth or transport failure says nothing about the money.
        if (plan.isAuthFailure || plan.isTransportFailure) return PaymentHoldDecision.UNCHANGED
        if (accountCannotPay) return PaymentHoldDecision.SET
        if (accountInGoodStanding) return PaymentHoldDecision.CLEARED
        return PaymentHoldDecision.UNCHANGED
    }

    private fun handleUnpaidBatch(context: Context, plan: BatchSettlementPlan) {
        // Every branch then runs applyPaymentHold with the wallet state as it stands at that call.
        if (plan.asksMasterForFigures) {
            refreshServerFigures(context)
        } else if (plan.isAuthFailure) {
            SafeLog.w(TAG, "The master refused this session, so the batch stays owed and the meter keeps running")
        } else {
            SafeLog.w(TAG, "The master could not be reached, so the batch stays owed and the meter keeps running")
        }
        applyPaymentHold(context, plan)
    }

    private fun suspendAccrual(context: Context) {
        // The in-memory hold and the saved lock are both set, and the pending tallies are kept
        // rather than discarded.
        accrualSuspended = true
        rememberPaymentLock(context)
        persistPendingUsage(context)
        SafeLog.w(TAG, "The account cannot pay: the pending usage is kept and the payment screen is shown")
    }

    /** Deducts only the items whose tags the master settled. */
    private fun settleChargedItems(context: Context, batch: InFlightBatch, settledTags: Set<String>) {
        // Same deduction as settleBatch, but limited to settledTags and leaving inFlightBatch
        // untouched.
        for (item in batch.items) {
            if (item.featureTag !in settledTags) continue
            val usage = pendingUsage[item.featureTag] ?: continue
            val remaining = usage.copy(
                minutes = (usage.minutes - item.minutes).coerceAtLeast(0),
                actions = (usage.actions - item.actions).coerceAtLeast(0),
            )
            if (remaining.minutes <= 0 && remaining.actions <= 0 && !remaining.running && remaining.runSeconds <= 0) {
                pendingUsage.remove(item.featureTag)
                continue
            }
            pendingUsage[item.featureTag] = remaining
        }
        persistPendingUsage(context)
    }

    /** Narrows the batch to the items still owed after a partial settlement. */
    private fun keepOnlyTheWorkThatIsStillOwed(
        context: Context,
        batch: InFlightBatch,
        plan: BatchSettlementPlan,
    ): InFlightBatch {
        // Narrowing happens only when something settled and some items dropped out. When every
        // item settled, the empty narrowed batch is returned but not stored, so inFlightBatch
        // keeps its previous value.
        if (plan.settledTags.isNotEmpty()) {
            val stillOwed = batch.items.filter { plan.pendingTags.contains(it.featureTag) }
            if (stillOwed.size != batch.items.size) {
                val narrowed = batch.copy(items = stillOwed)
                if (stillOwed.isNotEmpty()) {
                    inFlightBatch = narrowed
                    persistPendingUsage(context)
                }
                return narrowed
            }
        }
        return batch
    }

    /**
     * Shared by rememberPaymentLock and clearPaymentLock inside the same encrypted preferences
     * file.
     */
    private const val KEY_OUTSTANDING_PAYMENT_LOCKED = "key_outstanding_payment_locked"

    private fun accountCannotPay(): Boolean {
        return accountCannotPayFor(ComputeBillingManager.walletState.value)
    }

    /**
     * Returns false whenever the figures have not been refreshed, so stale state never sets the
     * lock.
     */
    internal fun accountCannotPayFor(state: ComputeBillingManager.WalletState): Boolean {
        // Without refreshed figures there is no answer to trust.
        if (!state.billingCycle.isFiguresRefreshed) return false
        // Any lock flag, the overdue or usage-limit flag, or a cycleStatus matching one of three
        // names in any case means the account cannot pay.
        return state.isLocked || state.billingCycle.isLocked
            || state.billingCycle.isOverdue || state.billingCycle.isUsageLimitReached
            || state.billingCycle.cycleStatus.equals("OVERDUE", ignoreCase = true)
            || state.billingCycle.cycleStatus.equals("LOCKED", ignoreCase = true)
            || state.billingCycle.cycleStatus.equals("USAGE_LIMIT_REACHED", ignoreCase = true)
    }

    /** Only lift stale lock after cycle figures have been refreshed */
    internal fun accountIsInGoodStanding(state: ComputeBillingManager.WalletState): Boolean {
        // Both this and accountCannotPayFor return false without refreshed figures, so in that
        // state decidePaymentHold can reach neither SET nor CLEARED through them.
        return state.billingCycle.isFiguresRefreshed && !accountCannotPayFor(state)
    }

    /**
     * Pure decision for whether the app should hold the user on the payment screen.
     */
    internal fun shouldShowPaymentLock(
        state: ComputeBillingManager.WalletState,
        isDemoAccount: Boolean,
        nowMs: Long,
    ): Boolean {
        // Demo accounts never see the lock.
        if (isDemoAccount) return false
        val cycle = state.billingCycle
        if (state.isLocked || cycle.isLocked || cycle.isOverdue) return true
        // The limit checks apply only when a positive limit exists. Example: limit 500.0 with
        // unbilled 500.0 returns true, since the comparison is >=.
        if (cycle.usageLimitInr > 0.0 &&
            (cycle.accruedAmountInr >= cycle.usageLimitInr ||
                cycle.unbilledAccruedInr >= cycle.usageLimitInr ||
                cycle.outstandingAmountInr >= cycle.usageLimitInr)
        ) return true
        // A positive outstanding amount locks only together with a due or limit trigger, and
        // cycleStatus is compared here with exact case.
        if (cycle.outstandingAmountInr > 0.0 &&
            (cycle.isInvoiceTriggered || cycle.isMonthlyInvoiceDue || cycle.isUsageLimitReached ||
                cycle.cycleStatus == "OVERDUE" || cycle.cycleStatus == "USAGE_LIMIT_REACHED" ||
                cycle.cycleStatus == "LOCKED")
        ) return true
        // The cycle has ended with accrued usage still unpaid.
        if (nowMs >= cycle.cycleEndDate &&
            (cycle.accruedAmountInr > 0.0 || cycle.unbilledAccruedInr > 0.0)
        ) return true
        // Reached only when no check matched; unlike accountCannotPayFor, this never looks at
        // isFiguresRefreshed.
        return false
    }

    /** Saves the payment lock so it survives a restart. */
    private fun rememberPaymentLock(context: Context) {
        try {
            // The same vault name as clearPaymentLock, so both write one stored value, and apply
            // writes it asynchronously.
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_compute_wallet_vault")
                .edit()
                .putBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, true)
                .apply()
        } catch (e: Exception) {
            // The failure is logged and swallowed, so the in-memory hold still takes effect
            // without the saved lock.
            SafeLog.w(TAG, "A saved value could not be read or written on this device")
        }
    }

    /** Drops the saved payment lock. */
    private fun clearPaymentLock(context: Context) {
        try {
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_compute_wallet_vault")
                .edit()
                .putBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, false)
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "A saved value could not be read or written on this device")
        }
    }

    /** Lets metering resume after the balance is resolved. */
    private fun resumeAccrual(context: Context) {
        // Returns early when no hold is active, so lifting a lock that was not held neither
        // persists nor logs.
        if (!accrualSuspended) return
        accrualSuspended = false
        persistPendingUsage(context)
        SafeLog.i(TAG, "The account can pay again, so the meter is running again")
    }

    /**
     * The decision uses the wallet state at the moment of the call.
     */
    private fun applyPaymentHold(context: Context, plan: BatchSettlementPlan) {
        val state = ComputeBillingManager.walletState.value
        val cannotPay = accountCannotPayFor(state)
        val inGoodStanding = accountIsInGoodStanding(state)
        when (decidePaymentHold(plan, cannotPay, inGoodStanding)) {
            PaymentHoldDecision.SET -> suspendAccrual(context)
            // CLEARED drops the saved lock before accrual resumes.
            PaymentHoldDecision.CLEARED -> { clearPaymentLock(context); resumeAccrual(context) }
            PaymentHoldDecision.UNCHANGED ->
                SafeLog.i(TAG, "The master said nothing about the money, so the payment lock is left as it is")
        }
    }

    /*
     * Meters paid feature usage in two layers: activeSessions holds a session mark per tag exactly as
     * callers pass it, and pendingUsage holds minute, action and duration buckets keyed by the
     * canonical tag from canonicalTagFor. Starting a session builds a mark from the wallet's
     * billing-cycle snapshot, opens the local meter, then runs the rest of the start work on an IO
     * coroutine. Pause and resume flip the mark, then settle or reopen the run on the matching bucket.
     * The buckets, the suspension flag and any in-flight batch are saved as one JSON document.
     * restorePendingUsage reads that document back once per process and sums restored counts into any
     * live bucket with the same tag.
     */

    /**
     * Only buckets with a nonzero minute or action count appear, so a running bucket with zero
     * counts is left out; a bucket with 2 minutes and 0 actions is included.
     */
    internal fun pendingUsageSnapshot(): Map<String, PendingUsageCount> {
        return pendingUsage.values
            .filter { it.minutes > 0 || it.actions > 0 }
            .associate { it.featureTag to PendingUsageCount(it.featureTag, it.minutes, it.actions) }
    }

    internal fun hasPendingUsage(): Boolean {
        return pendingUsage.values.any { it.minutes > 0 || it.actions > 0 }
    }

    /**
     * This checks the running flag alone, so it can be true while hasPendingUsage is false.
     */
    internal fun hasRunningMeters(): Boolean {
        return pendingUsage.values.any { it.running }
    }

    /**
     * Restores usage state saved before a process death: the per-feature buckets, the suspension flag, and any in-flight
     * batch. Restored buckets come back with no open run.
     */
    @Synchronized
    fun restorePendingUsage(context: Context) {
        // The flag is set only after a full read or when nothing is stored; an exception leaves it
        // false, so a later call tries again.
        if (pendingUsageRestored) return
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_pending_usage_prefs")
            val serialized = prefs.getString("pending_usage_json", null) ?: run {
                pendingUsageRestored = true
                return
            }
            if (serialized.isBlank()) {
                pendingUsageRestored = true
                return
            }
            val root = JSONObject(serialized)
            // This can only set the flag; a true flag already in memory is never cleared by the
            // restore.
            if (root.optBoolean("suspended", false)) accrualSuspended = true
            val obj = root.optJSONObject("usage")
            if (obj != null) {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val rawTag = keys.next()
                    // Entries whose tag is not recognized are dropped.
                    val featureTag = canonicalTagFor(rawTag) ?: continue
                    val item = obj.getJSONObject(rawTag)
                    val restored = PendingUsage(
                        featureTag = featureTag,
                        minutes = item.optInt("minutes", 0),
                        actions = item.optInt("actions", 0),
                        durationSeconds = item.optInt("durationSeconds", 0),
                        runSeconds = item.optInt("runSeconds", 0),
                        running = false,
                        remarks = item.optString("remarks", "")
                    )
                    // The live map may already hold an entry for the same tag; merge rather than replace it.
                    val existing = pendingUsage[featureTag]
                    // For example, a live bucket of 3 minutes merged with a restored one of 2
                    // gives 5.
                    pendingUsage[featureTag] = if (existing == null) restored else mergePendingUsage(existing, restored)
                }
            }
            val batchObj = root.optJSONObject("batch")
            // A batch already in memory takes priority, and the saved one is ignored.
            if (batchObj != null && inFlightBatch == null) {
                val prefix = batchObj.optString("prefix", "")
                val items = mutableListOf<BatchItem>()
                val itemsArray = batchObj.optJSONArray("items")
                if (itemsArray != null) {
                    for (i in 0 until itemsArray.length()) {
                        val itemObj = itemsArray.getJSONObject(i)
                        items.add(
                            BatchItem(
                                featureTag = itemObj.optString("featureTag", ""),
                                minutes = itemObj.optInt("minutes", 0),
                                actions = itemObj.optInt("actions", 0),
                                durationSeconds = itemObj.optInt("durationSeconds", 0)
                            )
                        )
                    }
                }
                // A batch with a blank prefix or no items is dropped rather than restored.
                if (prefix.isNotBlank() && items.isNotEmpty()) {
                    val attempts = batchObj.optInt("attempts", 0)
                    inFlightBatch = InFlightBatch(prefix, items, attempts)
                }
            }
            pendingUsageRestored = true
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    /** Field-wise sum of two buckets (used when a restore meets an already-live map entry for the same tag). */
    private fun mergePendingUsage(first: PendingUsage, second: PendingUsage): PendingUsage {
        // copy keeps every other field, runningSinceMs included, from first; remarks come from
        // second only when first's are blank.
        return first.copy(
            minutes = first.minutes + second.minutes,
            actions = first.actions + second.actions,
            durationSeconds = first.durationSeconds + second.durationSeconds,
            runSeconds = first.runSeconds + second.runSeconds,
            running = first.running || second.running,
            remarks = first.remarks.ifBlank { second.remarks }
        )
    }

    /**
     * Writes the current bucket map, the suspension flag, and the in-flight batch to encrypted storage. Best-effort: a
     * failed write is logged and leaves the previously saved state.
     */
    private fun persistPendingUsage(context: Context) {
        // Every call writes the whole map, the flag and the batch, replacing the single stored
        // string.
        try {
            val root = JSONObject()
            root.put("suspended", accrualSuspended)
            val obj = JSONObject()
            pendingUsage.values.forEach { usage ->
                val item = JSONObject()
                item.put("minutes", usage.minutes)
                item.put("actions", usage.actions)
                item.put("durationSeconds", usage.durationSeconds)
                item.put("runSeconds", usage.runSeconds)
                item.put("running", usage.running)
                item.put("remarks", usage.remarks)
                obj.put(usage.featureTag, item)
            }
            root.put("usage", obj)
            // With no batch the "batch" key is left out, and a later restore then sets no batch.
            inFlightBatch?.let { batch ->
                val batchObj = JSONObject()
                batchObj.put("prefix", batch.prefix)
                batchObj.put("attempts", batch.attempts)
                val itemsArray = JSONArray()
                batch.items.forEach { item ->
                    val itemObj = JSONObject()
                    itemObj.put("featureTag", item.featureTag)
                    itemObj.put("minutes", item.minutes)
                    itemObj.put("actions", item.actions)
                    itemObj.put("durationSeconds", item.durationSeconds)
                    itemsArray.put(itemObj)
                }
                batchObj.put("items", itemsArray)
                root.put("batch", batchObj)
            }
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_pending_usage_prefs")
            // apply() queues the write, so this returns before the data reaches storage.
            prefs.edit().putString("pending_usage_json", root.toString()).apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    private fun prepareSession(context: Context, featureTag: String, remarks: String): PreparedSession? {
        // A session that is already marked is not prepared again: a paused one is resumed, and
        // null tells startFeatureSession to skip the meter and the job.
        val active = activeSessions[featureTag]
        if (active != null) {
            if (active.isPaused) {
                resumeFeatureSession(featureTag, context)
            }
            return null
        }
        val startMillis = System.currentTimeMillis()
        
        // Resolve the canonical tag used for metadata, rate and breakdown lookups
        val normalizedFeatureTag = UnifiedBillingEngine.normalizeTag(featureTag)

        // Metadata under the canonical tag, falling back to the raw tag.
        val baseMetadata = getMetadata(normalizedFeatureTag) ?: getMetadata(featureTag)
        
        // Get baseline calculated units from the master's billing cycle snapshot
        val currentState = ComputeBillingManager.walletState.value
        // Both sides are normalized, so a breakdown row stored under a different spelling of the
        // tag still matches.
        val breakdown = currentState.billingCycle.itemizedBreakdown.find { UnifiedBillingEngine.normalizeTag(it.featureTag) == normalizedFeatureTag }

        // Without a breakdown row, a positive rate or metadata, the service has not been published and no session
        // is started.
        val masterRate = getRate(normalizedFeatureTag)
        // The start is refused only when all three are missing; any one of them is enough to go
        // on.
        if (breakdown == null && masterRate <= 0.0 && baseMetadata == null) {
            SafeLog.w("FeatureUsageTracker", "Cannot start $featureTag: the master has not published this service")
            return null
        }
        
        // Without a breakdown row the session starts from 0 minutes paid and 0.0 charged.
        val baseMinutesPaid = breakdown?.minutesUsed ?: 0
        val baseCharged = breakdown?.subtotalInr ?: 0.0

        // The restored case is detected only from the remark text, ignoring case.
        val isRestored = remarks.contains("Restored", ignoreCase = true) || remarks.contains("Recovery", ignoreCase = true)
        
        // Create the session mark with monotonic anchor (SystemClock.elapsedRealtime)
        val sessionInfo = FeatureSessionInfo(
            featureTag = featureTag,
            startTimeMs = startMillis,
            totalElapsedSeconds = 0L,
            minutesBilled = baseMinutesPaid,
            lastBilledElapsedMinutes = 0,
            isPaused = false,
            lastRealtimeMark = SystemClock.elapsedRealtime()
        )
        // putIfAbsent closes the gap after the check above: if another thread stored a mark in
        // between, this call loses, resumes that mark if it is paused, and returns null.
        if (activeSessions.putIfAbsent(featureTag, sessionInfo) != null) {
            val nowActive = activeSessions[featureTag]
            if (nowActive != null && nowActive.isPaused) {
                resumeFeatureSession(featureTag, context)
            }
            return null
        }
        
        // The mark is stored and synced before the ticker starts.
        syncState()
        
        ensureTickerRunning(context)
        
        // With 12 minutes paid and 3.5 charged, a restored session reads "… 12 min (₹3.50)";
        // Locale.US keeps the decimal point whatever the device locale.
        val finalRemarks = if (isRestored) {
            "Active Cloud Metered Session • $baseMinutesPaid min (₹${String.format(Locale.US, "%.2f", baseCharged)})"
        } else {
            // Caller remarks that are not blank are kept as given; only blank ones get the
            // per-minute rate text.
            remarks.ifBlank {
                "Active Cloud Metered Session • 1 min (₹${String.format(Locale.US, "%.2f", masterRate)} per minute)"
            }
        }

        return PreparedSession(
            featureTag = featureTag,
            meta = baseMetadata,
            liveRate = masterRate,
            hasServerBreakdown = breakdown != null,
            billedMins = baseMinutesPaid,
            billedInr = baseCharged,
            isRestore = isRestored,
            resolvedRemarks = finalRemarks
        )
    }

    /**
     * Returns the activation time saved for [featureTag], or the current time if none is saved or the saved one lies
     * in the future, and stores the result.
     */
    internal fun persistActivationTimestamp(context: Context, featureTag: String): Long {
        val now = System.currentTimeMillis()
        val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
        // A stored 0 or a time after now falls outside 1..now and is replaced by now; a valid past
        // time is kept. Either way the value is written back, so the first activation time sticks.
        return (prefs.getLong("activated_at_$featureTag", 0L).takeIf { it in 1L..now } ?: now).also {
            prefs.edit().putLong("activated_at_$featureTag", it).apply()
        }
    }

    /**
     * For example, 5 minutes, 2.5 and "x" give "Running total so far • 5 min (₹2.50) • x".
     */
    internal fun snapshotRemarks(usedMinutes: Int, usedInr: Double, detail: String): String {
        val inr = String.format(Locale.US, "%.2f", usedInr)
        return "Running total so far • $usedMinutes min (₹$inr) • $detail"
    }

    fun startFeatureSession(context: Context, featureTag: String, remarks: String = "") {
        // Free basic features never reach prepareSession, so they get no mark and no bucket.
        if (isFreeBasicFeature(featureTag)) {
            SafeLog.i("FeatureUsageTracker", "The basic calling features are free and are never metered")
            return
        }
        val prepared = prepareSession(context, featureTag, remarks) ?: return
        // The local meter opens on the caller's thread before the IO job is launched.
        startLocalMeter(context, featureTag, remarks)
        scope.launch(Dispatchers.IO) {
            startFeatureSessionSync(context, featureTag, prepared)
        }
    }

    fun switchFeatureSession(context: Context, outgoingTag: String?, incomingTag: String?, incomingRemarks: String = "") {
        if (outgoingTag == null && incomingTag == null) return
        // The application context is used because startFeatureSession hands it to a coroutine that
        // may outlive the caller.
        val appCtx = context.applicationContext

        // When both tags are equal, nothing is stopped; starting again resumes a paused mark or
        // does nothing to an active one.
        if (outgoingTag == incomingTag) {
            if (incomingTag != null) {
                startFeatureSession(appCtx, incomingTag, incomingRemarks)
            }
            return
        }

        if (outgoingTag != null) {
            stopLocalMeter(appCtx, outgoingTag)
        }
        if (incomingTag != null) {
            startFeatureSession(appCtx, incomingTag, incomingRemarks)
        }
    }

    fun pauseFeatureSession(featureTag: String, context: Context? = null) {
        // Tags with no mark are ignored, and the bucket is left untouched in that case.
        val session = activeSessions[featureTag] ?: return
        session.isPaused = true
        syncState()
        SafeLog.i("FeatureUsageTracker", "Paused metering session for $featureTag")
        val canonicalTag = canonicalTagFor(featureTag)
        if (canonicalTag != null) {
            val entry = pendingUsage[canonicalTag]
            if (entry != null && entry.running) {
                // Settle the open run so the entry stops accruing while paused.
                val settled = settleRun(entry, System.currentTimeMillis())
                pendingUsage[canonicalTag] = settled.copy(running = false, runningSinceMs = 0L)
                // Without a context the bucket changes only in memory and no pause job runs.
                if (context != null) {
                    persistPendingUsage(context)
                }
            }
        }
        if (context != null) {
            scope.launch(Dispatchers.IO) {
                pauseFeatureSessionJob(featureTag, context)
            }
        }
    }

    /** Background half of a pause: the PAUSE row of the audit ledger. */
    private fun pauseFeatureSessionJob(featureTag: String, context: Context) {
        FeatureUsageAuditLogger.logEvent(
            context, featureTag, getMetadata(featureTag)?.title ?: featureTag,
            FeatureUsageAuditLogger.ACTION_PAUSE, remarks = "Paused"
        )
    }

    /** Background half of a resume: marks the module active again and writes the RESUME row. */
    private fun resumeFeatureSessionJob(featureTag: String, context: Context) {
        persistActiveModuleState(context, featureTag, true)
        FeatureUsageAuditLogger.logEvent(
            context, featureTag, getMetadata(featureTag)?.title ?: featureTag,
            FeatureUsageAuditLogger.ACTION_RESUME, remarks = "Resumed"
        )
    }

    /** Republishes the session flows after the meters were changed from outside this object. */
    fun notifyAllMetersChanged() = syncState()

    fun resumeFeatureSession(featureTag: String, context: Context? = null) {
        val session = activeSessions[featureTag] ?: return
        session.isPaused = false
        // Resetting the realtime mark means time measured from it starts at the resume, not at the
        // pause.
        session.lastRealtimeMark = SystemClock.elapsedRealtime() // Sync drift-free anchor
        syncState()
        SafeLog.i("FeatureUsageTracker", "Resumed metering session for $featureTag")

        // Without a context only the mark is flipped: no ticker, no reopened run and no resume
        // job.
        if (context != null) {
            ensureTickerRunning(context)
            // Reopen the run on the local usage entry so it accrues for this module again.
            val canonicalTag = canonicalTagFor(featureTag)
            if (canonicalTag != null) {
                val entry = pendingUsage[canonicalTag]
                // A missing bucket is created here with zero counts, and a bucket already running
                // keeps its original start time.
                if (entry == null || !entry.running) {
                    pendingUsage[canonicalTag] = (entry ?: PendingUsage(featureTag = canonicalTag)).copy(
                        running = true,
                        runningSinceMs = System.currentTimeMillis()
                    )
                    persistPendingUsage(context)
                }
            }
            scope.launch(Dispatchers.IO) {
                resumeFeatureSessionJob(featureTag, context)
            }
        }
    }

    /*
     * Keeps one process-wide record of metered feature sessions and reports usage and on/off state to
     * billing. Live sessions sit in activeSessions, keyed by feature tag. Start, pause, resume and
     * stop change that map and then call syncState. Stop paths then flush pending usage and sync
     * billing on a background coroutine scope. Whether each tag is active is saved in encrypted
     * preferences and mirrored in an LRU cache. Reads try the cache first, then disk, then the
     * wallet's cloud snapshot, and shutdown rebuilds the scope so later calls can still launch work.
     */

    /**
     * Only USER_DEACTIVATED is checked in this file, and it only decides the privacy flag written
     * to the stop log.
     */
    enum class StopReason {
        USER_DEACTIVATED, BILLING_LOCK, CRASH_RECOVERY, CLOUD_RECONCILE
    }

    // ── Unified BG Timer Execution ──
    fun toggleFeaturePause(context: Context, featureTag: String): Boolean {
        // Returns true when the feature ends up running (newly started or resumed) and false when
        // this call paused it, e.g. running then false, paused then true, absent then true.
        val info = activeSessions[featureTag]
        if (info == null) {
            startFeatureSession(context, featureTag)
            return true
        } else {
            if (info.isPaused) {
                resumeFeatureSession(featureTag, context)
                return true
            } else {
                pauseFeatureSession(featureTag, context)
                return false
            }
        }
    }

    /**
     * The guards run in order (billing allowed, user consent, not a free basic feature); any
     * failure returns false and leaves activeSessions untouched.
     */
    fun ensureMeteringActive(context: Context, featureTag: String, source: String = "Screen Entry"): Boolean {
        if (!ComputeBillingManager.isPremiumFeatureAllowed(context)) return false
        if (!hasUserConsented(context, featureTag)) return false
        if (isFreeBasicFeature(featureTag)) return false

        val info = activeSessions[featureTag]
        // A paused session is handed to startFeatureSession with an Auto-Recovery label, not to
        // resumeFeatureSession; true means a start was requested here.
        val needsAutoStart = info == null || info.isPaused
        if (needsAutoStart) {
            startFeatureSession(context, featureTag, "Auto-Recovery: $source")
            return true
        }
        return false
    }

    /**
     * Removal and syncState run on the caller's thread, so isFeatureRunning is false as soon as
     * this returns; the flush and the billing sync happen later in the coroutine.
     */
    fun stopFeatureSession(
        context: Context,
        featureTag: String,
        reason: StopReason = StopReason.USER_DEACTIVATED
    ) {
        activeSessions.remove(featureTag)
        syncState()

        stopLocalMeter(context, featureTag)

        scope.launch(Dispatchers.IO) {
            // Computed only for USER_DEACTIVATED stops and used only in the log line below.
            val privacyDeletionRequested = reason == StopReason.USER_DEACTIVATED &&
                PrivacyDataManager.isCaptureDisabled(context, featureTag)
            android.util.Log.d(
                "FeatureUsageTracker",
                "feature stopped feature=$featureTag retention=USER_REQUESTED privacySafeStopped=$privacyDeletionRequested"
            )

            // Route any locally accumulated minutes + actions to the central cycle ledger
            flushPendingUsage(context)

            // ANDROID_ID can come back null, so the fixed fallback string keeps the billing sync
            // supplied with a device id.
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            // The billing sync is queued only when BACKEND_URL is non-blank, but the two log lines
            // after it are written either way.
            if (com.example.BuildConfig.BACKEND_URL.isNotBlank()) {
                CloudQueueManager.queueOperation("STOP_SERVICES") {
                    ComputeBillingManager.syncBillingState(context, deviceId)
                }
            }
            android.util.Log.d(
                "FeatureUsageTracker",
                "cloud sync attempted feature=$featureTag retention=USER_REQUESTED"
            )
            android.util.Log.d(
                "FeatureUsageTracker",
                "stop event queued feature=$featureTag retention=USER_REQUESTED"
            )
        }
    }

    // Instant actions
    fun trackInstantAction(context: Context, featureTag: String, remarks: String = "") {
        // Free basic features are neither charged nor synced.
        if (isFreeBasicFeature(featureTag)) return

        // The single action is charged on the caller's thread before the coroutine is launched, so
        // the charge finishes before the forced flush starts.
        chargeAction(context, featureTag, 1, remarks)

        // Runs on Dispatchers.Default, whereas the stop paths switch to IO.
        scope.launch {
            flushPendingUsage(context)

            val linkedDeviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            ComputeBillingManager.syncBillingState(context, linkedDeviceId)
        }
    }

    fun activateAllFeatures(context: Context) {
        // The server batch activation runs first, then each builtin feature gets consent, a
        // persisted active flag and, if it has no session yet, a local meter.
        scope.launch(Dispatchers.IO) {
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            android.util.Log.d("FeatureUsageTracker", "Dispatching BATCH activation to server for ALL features...")
            ComputeBillingManager.activateAllFeatures(context, deviceId)

            // Actively initialize tracking, save consent, and persist active state
            for (builtinFeature in ALL_PAID_FEATURES) {
                // canonicalTagFor may return null; falling back to the raw id means every builtin
                // feature still gets consent and state written.
                val canonicalTag = canonicalTagFor(builtinFeature.tag) ?: builtinFeature.tag
                setUserConsent(context, canonicalTag, true)
                persistActiveModuleState(context, canonicalTag, true)
                if (!isFeatureRunning(canonicalTag)) {
                    startLocalMeter(context, canonicalTag, "Premium Full-Bundle Activation")
                }
            }
        }
    }

    fun pauseAllFeatures() {
        // Only flips flags, with no per-feature pause call; after this, getActiveSessionSeconds
        // returns the stored totalElapsedSeconds for every session.
        activeSessions.values.forEach { info -> info.isPaused = true }
        syncState()
    }

    fun resumeAllFeatures(context: Context? = null) {
        if (context != null) {
            // The keys are copied into a list so the loop walks a snapshot even if
            // resumeFeatureSession changes the map.
            val tags = activeSessions.keys.toList()
            for (tag in tags) {
                resumeFeatureSession(tag, context)
            }
        } else {
            // Without a context only the flags change, so no per-feature resume logic runs.
            activeSessions.values.forEach { info -> info.isPaused = false }
            syncState()
        }
    }

    fun syncAllActiveServicesToCloud(context: Context) {
        scope.launch {
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            ComputeBillingManager.syncBillingState(context, deviceId)
        }
    }

    fun stopAllFeatures(context: Context) {
        // Order inside the coroutine: server batch stop, persist false for each builtin, clear
        // sessions, syncState, then flush. Unlike stopFeatureSession, the sessions stay visible
        // until this coroutine reaches the clear.
        scope.launch(Dispatchers.IO) {
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            android.util.Log.d("FeatureUsageTracker", "Dispatching BATCH deactivation to server for ALL features...")
            ComputeBillingManager.stopAllFeatures(context, deviceId)

            for (builtinFeature in ALL_PAID_FEATURES) {
                val canonicalTag = canonicalTagFor(builtinFeature.tag) ?: builtinFeature.tag
                persistActiveModuleState(context, canonicalTag, false)
            }

            activeSessions.clear()
            syncState()

            // Reconcile any pending offline actions into the central cycle ledger
            flushPendingUsage(context)
        }
    }

    fun cancelAll() {
        activeSessions.clear()
        // cancelChildren stops pending launches but keeps trackerJob alive, so scope can still
        // launch new work afterwards.
        trackerJob.cancelChildren()
        syncState()
    }

    fun shutdown() {
        cancelAll()
        // A cancelled job makes every later launch on its scope a no-op, so a fresh job and scope
        // are built straight after cancelling.
        trackerJob.cancel()
        // Reset for possible restart
        trackerJob = SupervisorJob()
        scope = CoroutineScope(trackerJob + Dispatchers.Default)
    }

    fun isFeatureActive(featureTag: String): Boolean {
        val info = activeSessions[featureTag]
        // Unlike isFeatureRunning, a paused session counts as not active here.
        return info != null && !info.isPaused
    }

    fun isFeatureRunning(featureTag: String): Boolean {
        return activeSessions.containsKey(featureTag)
    }

    fun getActiveSessionSeconds(featureTag: String): Long {
        val info = activeSessions[featureTag] ?: return 0L
        return if (info.isPaused) {
            info.totalElapsedSeconds
        } else {
            val now = SystemClock.elapsedRealtime()
            // Example: totalElapsedSeconds 120, lastRealtimeMark 10000 ms, now 15500 ms gives
            // 5500/1000 = 5, so the result is 125. Integer division drops partial seconds, and
            // coerceAtLeast(0) keeps a mark later than now from subtracting time.
            val elapsedDiff = ((now - info.lastRealtimeMark) / 1000L).coerceAtLeast(0L)
            info.totalElapsedSeconds + elapsedDiff
        }
    }

    fun formatSeconds(totalSeconds: Long): String {
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        // Example: 3725 gives h=1, m=2, s=5 and "01:02:05"; 125 gives "02:05". Locale.US keeps the
        // digits ASCII.
        return if (h > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    fun persistActiveModuleState(context: Context, featureTag: String, isActive: Boolean) {
        // The cache is written before disk, so in-memory reads see the new value even if the
        // encrypted prefs throw; that exception is logged and swallowed. The disk key is "active_"
        // plus the raw tag.
        activeFeaturesCache[featureTag] = isActive
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
            prefs.edit().putBoolean("active_$featureTag", isActive).apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    fun isModuleActiveOrConsented(context: Context, featureTag: String): Boolean {
        // Check in-memory cache first (LRU-aware)
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        // The raw tag is tried before the normalized one. A cached false returns false at once and
        // never reaches the cloud check.
        val cached = activeFeaturesCache[featureTag] ?: activeFeaturesCache[normalized]
        if (cached != null) return cached

        // Fallback to secure disk state
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
            // contains() tells an absent key apart from a stored false. A disk hit is cached under
            // whichever key matched, raw or normalized.
            if (prefs.contains("active_$featureTag")) {
                val active = prefs.getBoolean("active_$featureTag", false)
                activeFeaturesCache[featureTag] = active
                return active
            }
            if (prefs.contains("active_$normalized")) {
                val active = prefs.getBoolean("active_$normalized", false)
                activeFeaturesCache[normalized] = active
                return active
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
        // On-demand cloud resolver — checks cache then falls back to the full cloud snapshot
        return isFeatureActiveInCloud(context, featureTag)
    }

    @Deprecated(
        message = "Unsafe: does not wait for auth. Migrate to safeRestoreActiveSessions.",
        replaceWith = ReplaceWith("safeRestoreActiveSessions(context, retryOnAuthFail = true)")
    )
    /**
     * Delegates with retryOnAuthFail = false, so an empty wallet is not refreshed before
     * restoring.
     */
    fun restoreActiveSessions(context: Context) {
        safeRestoreActiveSessions(context, false)
    }

    fun restoreCloudActiveServices(context: Context, tags: List<String>) {
        if (tags.isEmpty()) return
        val appContext = context.applicationContext
        // distinct() saves and checks each tag only once, however often it appears in the list.
        val activeTags = tags.distinct()
        for (tag in activeTags) {
            persistActiveModuleState(appContext, tag, true)
            if (!isFeatureRunning(tag)) {
                val canonicalTag = canonicalTagFor(tag)
                val pending = canonicalTag?.let { pendingUsage[it] }
                // Every tag is saved as active, but a local meter starts only when the tag has no
                // session and its canonical pending record is running or holds minutes or actions.
                // A tag with no canonical form is saved but never metered.
                if (pending != null && (pending.running || pending.minutes > 0 || pending.actions > 0)) {
                    startLocalMeter(appContext, tag, "Restored from Cloud")
                }
            }
        }
    }

    fun safeRestoreActiveSessions(context: Context, retryOnAuthFail: Boolean = true) {
        scope.launch {
            var services = ComputeBillingManager.walletState.value.billingCycle.services
            // At most one sync is attempted, and only when the services map is empty; the map is
            // read again afterwards because syncState may have replaced the wallet.
            if (services.isEmpty() && retryOnAuthFail) {
                // Wallet not loaded yet: refresh the billing state once before restoring
                val deviceId = android.provider.Settings.Secure.getString(
                    context.applicationContext.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                ) ?: "local_dev_hardware"
                ComputeBillingManager.syncBillingState(context, deviceId)
                services = ComputeBillingManager.walletState.value.billingCycle.services
            }
            // Only services whose state is ACTIVE, in any letter case, are restored.
            val activeTags = services.filterValues { it.equals("ACTIVE", ignoreCase = true) }.keys.toList()
            restoreCloudActiveServices(context, activeTags)
        }
    }

    fun areAllFeaturesActive(context: Context? = null): Boolean {
        val effectiveFeatures = getEffectiveFeatures()
        // An empty feature list returns false, so all() over an empty list cannot report true.
        if (effectiveFeatures.isEmpty()) return false
        return if (context != null) {
            effectiveFeatures.all { isModuleActiveOrConsented(context, it.tag) }
        } else {
            effectiveFeatures.all { isFeatureActive(it.tag) }
        }
    }

    fun getActiveFeaturesCount(context: Context? = null): Int {
        val effectiveFeatures = getEffectiveFeatures()
        if (context != null) {
            return effectiveFeatures.count { isModuleActiveOrConsented(context, it.tag) }
        }
        // Without a context this counts every unpaused session, including tags outside
        // getEffectiveFeatures.
        return activeSessions.values.count { !it.isPaused }
    }

    fun isFeatureActiveInCloud(context: Context, featureTag: String): Boolean {
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        // True if either tag is cached true, the cloud state is ACTIVE, or any itemized billing
        // line has the same normalized tag, whatever state the service itself shows.
        return activeFeaturesCache[featureTag] == true || activeFeaturesCache[normalized] == true ||
            isCloudFeatureActive(featureTag) ||
            ComputeBillingManager.walletState.value.billingCycle.itemizedBreakdown.any {
                UnifiedBillingEngine.normalizeTag(it.featureTag) == normalized
            }
    }

    // Looks up the cloud state by exact tag, then normalized tag, then any entry whose key normalizes to it
    fun cloudServiceState(featureTag: String): String? {
        val services = ComputeBillingManager.walletState.value.billingCycle.services
        // An empty services map returns null without normalizing. The last step returns the first
        // match in the map's iteration order.
        if (services.isEmpty()) return null
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        return services[featureTag]
            ?: services[normalized]
            ?: services.entries.firstOrNull { UnifiedBillingEngine.normalizeTag(it.key) == normalized }?.value
    }

    fun isCloudFeatureActive(featureTag: String): Boolean {
        // A tag with no cloud state counts as inactive.
        val state = cloudServiceState(featureTag) ?: return false
        return state.equals("ACTIVE", ignoreCase = true)
    }

    /*
     * Tracks user consent and activation for each billed feature, using two in-memory LRU caches and
     * two encrypted preference stores. hasUserConsented answers through a fixed chain of checks: the
     * cache, stored consent, running or active state, cloud state, the wallet's itemized breakdown,
     * the current billing cycle, and finally demo accounts. It writes a positive answer back to the
     * cache and, on some paths, to storage. The consent setters write the caches and stores first,
     * then mark modules active or stop sessions, and end with syncState.
     */

    fun hasUserConsented(context: Context, featureTag: String): Boolean {
        val canonical = UnifiedBillingEngine.normalizeTag(featureTag)
        // The elvis reads the canonical key only when the raw key has no entry, so if "Foo" is
        // cached false and its canonical form is cached true, this check fails and the chain
        // continues.
        if ((consentedFeaturesCache.get(featureTag) ?: consentedFeaturesCache.get(canonical)) == true) return true
        
        // Check persistent local setting
        try {
            // A read failure is logged and treated as no stored consent, so the later checks still
            // run.
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            // Either key form counts, and a hit is cached under both forms so later calls stop at
            // the first check.
            if (prefs.getBoolean("consent_$featureTag", false) || prefs.getBoolean("consent_$canonical", false)) {
                consentedFeaturesCache.set(featureTag, true)
                consentedFeaturesCache.set(canonical, true)
                return true
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        // Check if the feature is already running or marked active
        if (isFeatureRunning(featureTag) || isFeatureRunning(canonical) ||
            activeFeaturesCache.get(featureTag) == true || activeFeaturesCache.get(canonical) == true) {
            // This path caches only the raw tag and stores nothing.
            consentedFeaturesCache.set(featureTag, true)
            return true
        }

        // A feature active in the cloud counts as consented and is saved locally
        if (isCloudFeatureActive(featureTag)) {
            // A cloud hit is cached under both forms and persisted; if the write fails, it is
            // logged and the method still returns true.
            consentedFeaturesCache.set(featureTag, true)
            consentedFeaturesCache.set(canonical, true)
            try {
                SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
                    .putBoolean("consent_$featureTag", true)
                    .putBoolean("consent_$canonical", true).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
            return true
        }

        // A feature listed in the wallet's itemized breakdown counts as consented and is saved locally
        val itemizedFeature = ComputeBillingManager.walletState.value.billingCycle.itemizedBreakdown.any {
            val itemTag = UnifiedBillingEngine.normalizeTag(it.featureTag)
            itemTag == canonical || itemTag == featureTag
        }
        if (itemizedFeature) {
            consentedFeaturesCache.set(featureTag, true)
            consentedFeaturesCache.set(canonical, true)
            try {
                SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
                    .putBoolean("consent_$featureTag", true)
                    .putBoolean("consent_$canonical", true).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
            return true
        }

        val cycle = ComputeBillingManager.walletState.value.billingCycle
        // The cloud lookup runs only when the cycle is neither locked nor overdue and has a card
        // on file, a positive accrued amount or nonzero compute minutes; a hit is cached but not
        // persisted.
        if (!cycle.isLocked && !cycle.isOverdue &&
            (cycle.paymentCard != null || cycle.accruedAmountInr > 0.0 || cycle.totalComputeMinutes > 0) &&
            isFeatureActiveInCloud(context, featureTag)) {
            consentedFeaturesCache.set(featureTag, true)
            consentedFeaturesCache.set(canonical, true)
            return true
        }

        // Demo accounts count as consented for every tag; only the raw tag is cached.
        if (ComputeBillingManager.isDemoAccount(context)) {
            consentedFeaturesCache.set(featureTag, true)
            return true
        }

        return false
    }

    fun setUserConsent(context: Context, featureTag: String, consented: Boolean) {
        // Both caches and stored consent are written under the raw tag only, not its canonical
        // form.
        consentedFeaturesCache.set(featureTag, consented)
        activeFeaturesCache.set(featureTag, consented)
        try {
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
                .putBoolean("consent_$featureTag", consented).apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        if (consented) {
            // Marks the module active; no session is started here
            persistActiveModuleState(context, featureTag, true)
            if (!isFeatureRunning(featureTag)) {
                SafeLog.i("FeatureUsageTracker", "Consent recorded for $featureTag; the clock starts when the service is opened")
            }
        } else {
            // Ends any running session for this feature
            stopFeatureSession(context, featureTag, StopReason.USER_DEACTIVATED)
        }
        
        // Runs after either branch, so it sees the updated caches and session state.
        syncState()
    }

    fun setConsentForAllFeatures(context: Context, consented: Boolean) {
        // The list is read once, so cache writes, storage writes and session stops all cover the
        // same features.
        val features = getEffectiveFeatures()
        features.forEach { feature ->
            consentedFeaturesCache.set(feature.tag, consented)
            activeFeaturesCache.set(feature.tag, consented)
        }
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val activePrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
            // Each store gets one editor, applied once after the loop.
            val editor = prefs.edit()
            val activeEditor = activePrefs.edit()
            features.forEach { feature ->
                editor.putBoolean("consent_${feature.tag}", consented)
                activeEditor.putBoolean("active_${feature.tag}", consented)
            }
            editor.apply()
            activeEditor.apply()
            // syncState runs before sessions are stopped; any exception in this block, including
            // one from stopFeatureSession, is caught below and skips the remaining steps.
            syncState()
            if (!consented) {
                features.forEach { feature ->
                    stopFeatureSession(context, feature.tag, StopReason.USER_DEACTIVATED)
                }
            }
            if (!consented && hasPendingUsage()) {
                // On revocation, pending usage is sent off the calling thread on the IO
                // dispatcher.
                scope.launch(Dispatchers.IO) { flushPendingUsage(context) }
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "setConsentForAllFeatures error: ${e.message}")
        }
    }

    fun getMetadata(featureTag: String): FeatureMetadata? {
        // A feature matches on its exact tag or when both tags normalize to the same form; the
        // first match in list order wins.
        val canonical = UnifiedBillingEngine.normalizeTag(featureTag)
        return getEffectiveFeatures()
            .firstOrNull { feature ->
                feature.tag == featureTag || UnifiedBillingEngine.normalizeTag(feature.tag) == canonical
            }
            ?.let { feature ->
                val rate = getRate(feature.tag)
                // ratePerMinuteInr and computeCreditsPerMinute both take the getRate value, replacing whatever the stored
                // entry held.
                feature.copy(ratePerMinuteInr = rate, computeCreditsPerMinute = rate)
            }
    }

    fun getAllFeatures(): List<FeatureMetadata> {
        return getEffectiveFeatures().map {
            val rate = getRate(it.tag)
            it.copy(ratePerMinuteInr = rate, computeCreditsPerMinute = rate)
        }
    }

    // Keeps the stored activation time only if it is set and not after the stop time
    fun resolveStoppedServiceActivatedAt(storedActivatedAt: Long, stopTimeMs: Long): Long {
        // For example, stored 500 with stop 1000 gives 500, while stored 0, a negative value or
        // 1500 all give 0.
        if (storedActivatedAt in 1L..stopTimeMs) return storedActivatedAt
        return 0L
    }

    /**
     * Pairs a feature tag with its minutes, action count and duration in seconds for one entry of
     * a usage batch.
     */
    private data class BatchItem(
        val featureTag: String,
        val minutes: Int,
        val actions: Int,
        val durationSeconds: Int
    )

    /**
     * What the caller should do after a usage batch is sent.
     */
    data class BatchOutcomeDecision(
        val latchesPaymentLock: Boolean,
        val keepsPendingUsage: Boolean,
        val asksMasterForFigures: Boolean
    )

    /*
     * Holds the data shapes for per-minute feature billing: catalogue entries with rates, a mutable
     * timing record for one running session, and the outcome of settling a batch of usage tags.
     */

    /**
     * Every flag defaults to false except keepsPendingUsage, so a default plan settles no tags and
     * keeps pending usage.
     */
    data class BatchSettlementPlan(
        val settledTags: Set<String> = emptySet(),
        val pendingTags: Set<String> = emptySet(),
        val pendingReasons: Map<String, String> = emptyMap(),
        val isWholeBatchAccepted: Boolean = false,
        val isMonetaryRefusal: Boolean = false,
        val isAuthFailure: Boolean = false,
        val isTransportFailure: Boolean = false,
        val opensPaymentScreen: Boolean = false,
        val keepsPendingUsage: Boolean = true,
        val asksMasterForFigures: Boolean = false
    )

    /**
     * When omitted, computeCreditsPerMinute copies ratePerMinuteInr, so a rate of 2.5 also yields
     * 2.5 credits.
     */
    data class FeatureMetadata(
        val tag: String,
        val title: String,
        val category: String,
        val icon: String,
        val description: String,
        val ratePerMinuteInr: Double = 0.0,
        val isDefaultActive: Boolean = false,
        val computeCreditsPerMinute: Double = ratePerMinuteInr
    )

    /**
     * lastRealtimeMark defaults to SystemClock.elapsedRealtime() at construction, a monotonic
     * clock unaffected by wall-clock changes.
     */
    data class FeatureSessionInfo(
        val featureTag: String,
        val startTimeMs: Long,
        var totalElapsedSeconds: Long = 0L,
        var minutesBilled: Int = 0,
        var lastBilledElapsedMinutes: Int = 0,
        var isPaused: Boolean = false,
        var lastRealtimeMark: Long = SystemClock.elapsedRealtime()
    )

    /*
     * Holds the value types of a feature usage tracker: pending and prepared usage records, an upload
     * batch, a session summary, and enums for payment holds and stop reasons.
     */

    // A group of batch items being uploaded under one key prefix, with its retry count.
    private data class InFlightBatch(
        val prefix: String,
        val items: List<BatchItem>,
        val attempts: Int = 0
    )

    /**
     * Every field but featureTag has a zero, empty or false default, so an entry can be built from
     * the tag alone.
     */
    private data class PendingUsage(
        val featureTag: String,
        val minutes: Int = 0,
        val actions: Int = 0,
        val durationSeconds: Int = 0,
        val runSeconds: Int = 0,
        val running: Boolean = false,
        val remarks: String = "",
        val runningSinceMs: Long = 0L
    )

    data class PendingUsageCount(
        val featureTag: String,
        val minutes: Int,
        val actions: Int
    )

    /**
     * meta is nullable, so a session can be prepared without metadata.
     */
    data class PreparedSession(
        val featureTag: String,
        val meta: FeatureMetadata?,
        val liveRate: Double,
        val hasServerBreakdown: Boolean,
        val billedMins: Int,
        val billedInr: Double,
        val isRestore: Boolean,
        val resolvedRemarks: String
    )

    /**
     * The defaults describe a state with no running or paused sessions.
     */
    data class SessionSummary(
        val runningCount: Int = 0,
        val pausedCount: Int = 0,
        val activeTags: Set<String> = emptySet(),
        val isAnyActive: Boolean = false
    )
}
