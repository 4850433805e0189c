/*
 * Holds a fixed catalogue of paid features, plus observable rate, feature and session state that
 * the rest of the app reads. The catalogue is a private list of FeatureMetadata, built once on
 * first access to the object. Every entry in it has a costPerMin of 0.0, so the catalogue by
 * itself prices nothing. Rates, cloud-supplied features, sessions and the active flag each sit in
 * a private MutableStateFlow. Only this object can write to those flows, and each is exposed as a
 * read-only StateFlow. Session data is kept both in a concurrent map and in a flow snapshot. The
 * two agree only when whoever changes one also pushes the change to the other.
 */
package com.example.util

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * FeatureUsageTracker: Central paid-feature catalogue with live rate state and active usage sessions.
 */
object FeatureUsageTracker {

    /**
     * Built eagerly as a read-only List in the order written here, so iterating it follows this
     * order. The section comments group entries only loosely: MULTI_TAG_LABELING sits after the
     * alarms block, and later blocks repeat earlier headings. Each id appears once, but several
     * entries share the same name and description under different ids. Examples are
     * AUTO_SAVE_CRM_LEAD and AUTO_SAVE_CRM_LEADS, or AI_CALORIE_TRACKER, AI_CALORIE_LENS and
     * GEMINI_CALORIE_TRACKER. A search by id therefore finds exactly one entry, while a search by
     * name or description returns the first of several. Every costPerMin is 0.0, so a per-minute
     * charge taken from this list for 30 minutes is 30 × 0.0 = 0.0.
     */
    private val ALL_PAID_FEATURES = listOf(
        // --- Business & Automation ---
        FeatureMetadata(
            id = "AUTO_SAVE_CRM_LEAD",
            name = "Business Auto-Save Numbers & Leads",
            category = "Business & Automation",
            icon = "📇",
            description = "Automatic background capture & CRM contact generation from business calls & WhatsApp.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "WHATSAPP_CLOUD_CRM",
            name = "WhatsApp Cloud API CRM & Lead Sync",
            category = "Business & Automation",
            icon = "💬",
            description = "2-way Meta Graph API business messaging, automated customer CRM tags & sync.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "BUSINESS_CRM_PIPELINE",
            name = "Business CRM Quotations & Deal Pipeline",
            category = "Business & Automation",
            icon = "💼",
            description = "Lead stage tracking, custom quotation builder, advance payments & AMC contract tracking.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "CRM_QUOTATIONS",
            name = "Business CRM Quotations & Deal Builder",
            category = "Business & Automation",
            icon = "📝",
            description = "Formal price estimate generator, WhatsApp quotation dispatch, validity & deal tracking.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "CRM_CURRENT_CLIENTS",
            name = "Current Clients & Ongoing Project Contracts",
            category = "Business & Automation",
            icon = "🤝",
            description = "Won deals, advance payment reconciliation, milestone tracking & ongoing client management.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "CRM_DELIVERY_DISPATCH",
            name = "Delivery Fulfillment & Dispatch Tracker",
            category = "Business & Automation",
            icon = "🚚",
            description = "Courier docket tracking, delivery deadlines, project handover sign-off & dispatch receipts.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "CRM_AMC_CONTRACTS",
            name = "AMC Annual Maintenance Client Contracts",
            category = "Business & Automation",
            icon = "🛡️",
            description = "Annual recurring client retainers, renewal scheduling, SLA terms & routine service visits.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "STAFF_SUPERVISION_HUB",
            name = "Staff Accounts & Field Supervision Hub",
            category = "Business & Automation",
            icon = "👥",
            description = "Multi-device sales team pairing, shift reports, incentive goals & call insights.",
            costPerMin = 0.0
        ),

        // --- Family & Child Safety ---
        FeatureMetadata(
            id = "FAMILY_SHIELD_LIVE_GPS",
            name = "Family Shield Live GPS Tracking",
            category = "Family & Child Safety",
            icon = "📍",
            description = "Live location on a map for every family member you choose, with the last spot they shared.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "FAMILY_SHIELD_TELEMETRY",
            name = "Family Shield Activity Sync & SOS",
            category = "Family & Child Safety",
            icon = "📡",
            description = "Battery level, app activity & an instant emergency alert that reaches your family first.",
            costPerMin = 0.0
        ),

        // --- Cloud & Security ---
        FeatureMetadata(
            id = "CALL_BACKUP_CLOUD_SYNC",
            name = "Encrypted Cloud Contact & Log Backup",
            category = "Cloud & Security",
            icon = "☁️",
            description = "Offsite encrypted cloud backup of call history, business tags & address book.",
            costPerMin = 0.0
        ),

        // --- Intelligence & Verification ---
        FeatureMetadata(
            id = "WHOIS_REPUTATION_LOOKUP",
            name = "Deep Cloud Number & Reputation Lookup",
            category = "Intelligence & Verification",
            icon = "🔍",
            description = "Deep cloud directory search, enterprise verification & unlisted carrier lookup.",
            costPerMin = 0.0
        ),

        // --- Alarms & Productivity ---
        FeatureMetadata(
            id = "SMART_CALL_ALARM",
            name = "Smart Call Wake-up Alarms & Audio Calls",
            category = "Alarms & Productivity",
            icon = "⏰",
            description = "Automated wake-up phone calls, buddy alert escalation & repeated voice ring wake.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "VIDEO_ACTION_ALARM",
            name = "Video Action Alarms & Motion Verification",
            category = "Alarms & Productivity",
            icon = "📹",
            description = "AI camera motion verification, morning prayer posture, exercise jumping jacks & face detection.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "MEME_VIDEO_ALARM",
            name = "Meme Video Wake-up Alarms",
            category = "Alarms & Productivity",
            icon = "😂",
            description = "Hilarious custom video wake-up alarms with looping playback, loud audio, and fullscreen meme HUD.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "MULTI_TAG_LABELING",
            name = "Multi-Tag Contact Labeling & Cloud Sync",
            category = "Intelligence & Verification",
            icon = "🏷️",
            description = "Give every contact as many tags as you like. The first tag on a contact is always included; each extra tag is charged once, when you save it.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "EXPANDED_PINNED_CONTACTS",
            name = "Expanded Contact Book Pins (>3 Pinned)",
            category = "Contact Book & Productivity",
            icon = "📌",
            description = "Pin the people who matter to the top of your contact book. The first three pins are always included; the rest are charged only while your contacts are open.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "CLOUD_STORAGE_VAULT",
            name = "WhoCaller Drive",
            category = "Cloud & Security",
            icon = "📁",
            description = "Your own drive, living on this phone. Every file is filed under the mobile number of the person it belongs to, so their documents, invoices and receipts stay together. A copy kept in the cloud is a separate add-on, priced on its own line.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "CLOUD_DRIVE_SYNC",
            name = "WhoCaller Drive Cloud Sync",
            category = "Cloud & Security",
            icon = "☁️",
            description = "The part of the drive that keeps a copy of your files in the cloud, so they follow you to a new phone and are waiting on every device you sign in on. Priced on its own line, apart from the drive on the phone.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "SMART_CALL_FOLLOW_UPS",
            name = "Smart Call Follow-Up & Calendar Alarms",
            category = "Alarms & Productivity",
            icon = "📅",
            description = "Automated post-call follow-up reminders, calendar alarm scheduling, snooze & CRM pipeline task sync.",
            costPerMin = 0.0
        ),

        // --- Recurring Seats (per head) ---
        FeatureMetadata(
            id = "STAFF_MEMBER_SEAT",
            name = "Staff Member Seat (Active)",
            category = "Business & Automation",
            icon = "👥",
            description = "Each staff member gets their own place on your team, billed monthly, with their paired device charged each time a staff alarm is set up.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "FAMILY_MEMBER_WARD",
            name = "Family Member Ward (Active)",
            category = "Family & Child Safety",
            icon = "🛡️",
            description = "A seat of its own for every family member you add, with live location and shared activity.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "CALENDAR_ALARM_TRACKER",
            name = "WhoCaller Calendar & Alarm Tracker",
            category = "Alarms & Productivity",
            icon = "📅",
            description = "Full calendar tracking for all follow-ups, meme alarms, video alarms, and smart call reminders.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "GOOGLE_MEET_INSTANT",
            name = "Google Meet Instant Video Rooms",
            category = "Business & Automation",
            icon = "📹",
            description = "1-tap instant Google Meet HD video room generation and call dispatch.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "AI_CALORIE_TRACKER",
            name = "AI Calorie Lens & Macro Scanner",
            category = "AI & Health Productivity",
            icon = "🥗",
            description = "Computer vision calorie analysis, packaged food scanner, macro estimation & dietitian insights.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "STAFF_ALARMS",
            name = "Staff Alarms & Shift Task Reminders",
            category = "Business & Automation",
            icon = "💼",
            description = "Enterprise staff wake-up calls, shift check-in alarms, field task deadlines & supervision alerts.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "BUSINESS_MY_DRIVE",
            name = "Business Documents Drive",
            category = "Business & Automation",
            icon = "📁",
            description = "Cloud business documents storage, contracts archive & a shared team Drive.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "BUSINESS_WEBMAIL",
            name = "WhoCaller Work Webmail Dashboard",
            category = "Business & Automation",
            icon = "✉️",
            description = "Integrated enterprise webmail client, client email dispatch & message tracking.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "AUTO_DIGITAL_PAGE",
            name = "Auto Digital Visiting Card & Profile Page",
            category = "Business & Automation",
            icon = "🌐",
            description = "Instant interactive digital visiting card, social links, contact vCard export & QR sharing.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "VENOM_VOICE_AI",
            name = "Venom Voice Search",
            category = "AI & Intelligence",
            icon = "🎙️",
            description = "On-device AI voice synthesis, in-call caller announcements, automated voice assistant & voice search.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "AI_PHOTO_PROMPT_ENGINE",
            name = "AI Contact Avatar & Photo Prompt Studio",
            category = "AI & Intelligence",
            icon = "🎨",
            description = "Deep learning AI contact avatar generator, generative photo enhancement & custom caller posters.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "REALTIME_SPAM_SHIELD",
            name = "Real-Time Cloud Spam & Scam Radar",
            category = "Security & Protection",
            icon = "🛡️",
            description = "Live telemarketer interception, robocall blacklist sync & enterprise scam verification.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "REMOTE_PORTAL_SYNC",
            name = "Web Portal CRM Sync & Live Mirror",
            category = "Cloud & Security",
            icon = "💻",
            description = "Real-time bi-directional sync to desktop web portal, live multi-device session mirroring.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "CALLER_ANNOUNCER",
            name = "Caller Name Announcer",
            category = "Communication & Calls",
            icon = "📣",
            description = "The phone speaks the name of the person calling before you pick up, so you always know who is on the line.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "DOC_SCANNER_SMART_CROP",
            name = "High-Clarity Document Scanner",
            category = "Contact Book & Productivity",
            icon = "📄",
            description = "Point your camera at a paper and it comes out straight, sharp and ready to send - the edges are trimmed for you.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "REMOTE_CARE_ALARMS",
            name = "Remote Care Wake-Up Alarms",
            category = "Alarms & Productivity",
            icon = "⏰",
            description = "A wake-up call that reaches a loved one far away, so a parent or an elder is reminded to take the medicine and begin the day.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "MESSAGE_TEMPLATES",
            name = "Quick Message Templates",
            category = "Communication & Calls",
            icon = "💬",
            description = "Save the messages you send often, with a picture or without, and send one to WhatsApp, WhatsApp Business or any chat app in a single tap.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "WHATSAPP_DIRECT_CALL",
            name = "WhatsApp Direct Caller & Chat HUD",
            category = "Communication & Calls",
            icon = "📞",
            description = "Direct 1-tap WhatsApp message & call integration without saving unsaved numbers.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "LOCATION_WEATHER_RADAR",
            name = "Real-Time Location & Weather Radar HUD",
            category = "Intelligence & Verification",
            icon = "⛅",
            description = "Live caller geolocation weather radar, city timezone lookup & global coordinate intelligence.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "TRON_AI_CONSOLE",
            name = "Tron AI Console Look",
            category = "Personal",
            icon = "🖥️",
            description = "Turn the whole app into a bright, living workspace, with lit cards and a moving light behind every screen.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "CALLER_THEME_STUDIO",
            name = "Caller Theme Studio",
            category = "Personal",
            icon = "🎨",
            description = "Choose the look of the app - warm gold or a bright cyber night - and every screen follows it.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "WHO_CHECKING_MY_PHONE",
            name = "Who Checking My Phone",
            category = "Personal",
            icon = "🛡️",
            description = "A private picture of every sign-in try on this phone, so you always know who tried to get in.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "SPIDEY_AI",
            name = "Spidey AI Caller Insight",
            category = "Personal",
            icon = "🕷️",
            description = "A quiet helper that reads the incoming call for you and shows who is calling, and why.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "INSTANT_CHAT",
            name = "Instant Chat",
            category = "Personal",
            icon = "💬",
            description = "Start a private chat with anyone and keep every conversation together in one place.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "WHOCALLER_MARKETPLACE",
            name = "WhoCaller Marketplace",
            category = "Personal",
            icon = "🏪",
            description = "Ask in plain English for help nearby and let the people around you answer.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "WHATSAPP_STATUS_SAVER",
            name = "WhatsApp Status Saver",
            category = "Personal",
            icon = "🖼️",
            description = "Keep the photos and videos your contacts share, saved straight to your gallery.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "CANDY_MATCH_MINI",
            name = "Candy Match Mini",
            category = "Personal",
            icon = "🍬",
            description = "A small matching game for a short break whenever you have a minute.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "PETER_ENGLISH",
            name = "Peter English Lessons",
            category = "Personal",
            icon = "🎓",
            description = "Practice clear everyday and business English, from a first conversation to the boardroom.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "DAILY_HEALTH_TRACKER",
            name = "Daily Health Tracker",
            category = "Personal",
            icon = "❤️",
            description = "Keep your daily habits in one place - steps, water, tablets and a simple daily score.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "WHOCALLER_RUN",
            name = "WhoCaller Run",
            category = "Personal",
            icon = "🏃",
            description = "Map your outdoor run and keep the route, so you can see how far you went.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "BLUETOOTH_PHONE_FINDER",
            name = "Bluetooth Phone Finder",
            category = "Personal",
            icon = "📡",
            description = "Find a phone that is nearby by how strong its signal is, and walk towards it.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "SCRATCH_VOUCHER",
            name = "Lucky Scratch Voucher",
            category = "Personal",
            icon = "🎫",
            description = "Scratch your own card to open a cloud voucher and a few bonus minutes.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "DJ_PARTY",
            name = "WhoCaller DJ Party",
            category = "Personal",
            icon = "🎶",
            description = "Neon party lights, a soundboard and a camera that keeps up with the celebration.",
            costPerMin = 0.0
        ),

        FeatureMetadata(
            id = "WHO_CALLER_DETOX",
            name = "WhoCaller Detox",
            category = "Personal",
            icon = "🌿",
            description = "Take a quiet break from the apps that pull you in, without losing your callers.",
            costPerMin = 0.0
        ),

        FeatureMetadata(id="CLOUD_CRM_SYNC", name="Shared Workspace Sync & Live Mirror", category="Cloud & Security", icon="🔄",
            description="The shared half of your workspace, kept in step with the cloud. The leads, the files and the messages your team works on are the same on every device you sign in on. It stays off until you turn it on.", costPerMin=0.0),

        FeatureMetadata(id="AI_CALORIE_LENS", name="AI Calorie Lens & Macro Scanner", category="AI & Health Productivity", icon="🥗",
            description="Computer vision calorie analysis, packaged food scanner, macro estimation & dietitian insights.", costPerMin=0.0),
        FeatureMetadata(id="GEMINI_CALORIE_TRACKER", name="AI Calorie Lens & Macro Scanner", category="AI & Health Productivity", icon="🥗",
            description="Computer vision calorie analysis, packaged food scanner, macro estimation & dietitian insights.", costPerMin=0.0),
        FeatureMetadata(id="AUTO_SAVE_CRM_LEADS", name="Business Auto-Save Numbers & Leads", category="Business & Automation", icon="📇",
            description="Automatic background capture & CRM contact generation from business calls & WhatsApp.", costPerMin=0.0),
        FeatureMetadata(id="CLOUD_BACKUP_VAULT", name="Encrypted Cloud Contact & Log Backup", category="Cloud & Security", icon="☁️",
            description="Offsite encrypted cloud backup of call history, business tags & address book.", costPerMin=0.0),

        // --- Family & Child Safety ---
        FeatureMetadata(
            id = "FAMILY_SHIELD_GPS",
            name = "Family Shield Live GPS Tracking",
            category = "Family & Child Safety",
            icon = "📍",
            description = "Live location on a map for every family member you choose, with the last spot they shared.",
            costPerMin = 0.0
        ),
        FeatureMetadata(
            id = "FAMILY_SHIELD_SYNC",
            name = "Family Shield Activity Sync & SOS",
            category = "Family & Child Safety",
            icon = "📡",
            description = "Battery level, app activity & an instant emergency alert that reaches your family first.",
            costPerMin = 0.0
        ),

        // --- Business & Automation ---
        FeatureMetadata(
            id = "STAFF_ALARM",
            name = "Staff Alarms & Shift Task Reminders",
            category = "Business & Automation",
            icon = "💼",
            description = "Enterprise staff wake-up calls, shift check-in alarms, field task deadlines & supervision alerts.",
            costPerMin = 0.0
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
    private val activeSessions = ConcurrentHashMap<String, FeatureSessionInfo>()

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

}
