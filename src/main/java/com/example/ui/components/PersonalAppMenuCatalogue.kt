/*
 * Builds the ordered list of rows for the personal app menu from a set of callbacks and one on/off
 * flag. Twenty fixed entries always come first, in the order written, each wired to its callback.
 * Five optional entries follow, each added only when its callback is non-null. Entries that can
 * show a selected state get a predicate, and the flag decides the first entry's label, icon and
 * selection. The list is a snapshot that never reads the flag again, so it must be rebuilt after
 * the flag changes.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.PhoneCallback
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.Color

// Ids of the personal app menu entries that other code refers to.
const val PERSONAL_APP_ID_MESSAGE_TEMPLATES = "message_templates"
/**
 * Entries are matched on these string values, so changing one changes which entry any code
 * comparing against the constant finds; the first four name optional entries, which may be absent
 * from the built list.
 */
const val PERSONAL_APP_ID_LOCATION_MANAGER = "location_manager"
const val PERSONAL_APP_ID_EYE_COMFORT = "eye_comfort"
const val PERSONAL_APP_ID_FOCUS_TIMER = "focus_timer"
/**
 * Names the first fixed entry, which is present whatever callbacks are supplied.
 */
const val PERSONAL_APP_ID_TRON_AI = "tron_ai"

/**
 * The catalogue of apps offered in the personal app menu. Optional actions that
 * are null leave their entry out.
 */
internal fun personalAppMenuEntries(
    actions: PersonalAppMenuActions,
    isTronConsole: Boolean,
): List<PersonalAppMenuEntry> {
    // The label, the icon and the selection predicate below all read isTronConsole once, when the
    // list is built; with the flag true the first entry reads as on with a check icon, and with
    // false it reads as off with a power icon.
    val tronLabel =
        if (isTronConsole) "Tron AI: ON" else "Tron AI: OFF"
    // The icon follows the same flag, so it changes in step with the label, and only when the list
    // is rebuilt.
    val tronIcon =
        if (isTronConsole) Icons.Default.CheckCircle else Icons.Default.PowerSettingsNew
    // The fixed part is concatenated with the optional part, so optional entries always follow the
    // twenty fixed ones and keep their written order among themselves, and listOfNotNull drops
    // each null let result without leaving gaps. For example, with only openFocusTimer supplied
    // the result holds 21 entries and Focus Timer is last; with all five supplied it holds 25.
    // Entries without isSelected keep the null default, every entry keeps isAvailable true, and
    // two pairs of entries share the chat and music note icons, so an icon alone does not identify
    // an entry.
    return listOf(
        PersonalAppMenuEntry(
            id = PERSONAL_APP_ID_TRON_AI,
            label = tronLabel,
            subtitle = "The Tron look for the whole app",
            icon = tronIcon,
            isSelected = { isTronConsole },
            onSelect = actions.toggleTronAi,
        ),
        PersonalAppMenuEntry(
            id = "files",
            label = "Drive",
            subtitle = "Your files, number by number",
            icon = Icons.Default.Folder,
            isSelected = actions.isFilesSelected,
            onSelect = actions.openFiles,
        ),
        PersonalAppMenuEntry(
            id = "bluetooth_phone_finder",
            label = "Bluetooth Phone Finder",
            subtitle = "Find a nearby phone by signal",
            icon = Icons.Default.Radar,
            onSelect = actions.openBluetoothFinder,
        ),
        PersonalAppMenuEntry(
            id = "lucky_scratch_voucher",
            label = "Lucky Scratch Voucher",
            subtitle = "Scratch a card for a gift",
            icon = Icons.Default.Star,
            onSelect = actions.openScratchVoucher,
        ),
        PersonalAppMenuEntry(
            id = "dj_party",
            label = "WhoCaller DJ Party",
            subtitle = "Neon lights & party soundboard",
            icon = Icons.Default.MusicNote,
            onSelect = actions.openDjParty,
        ),
        PersonalAppMenuEntry(
            id = "instant_chat",
            label = "Instant Chat",
            subtitle = "1-on-1 private text messaging",
            icon = Icons.AutoMirrored.Filled.Chat,
            onSelect = actions.openInstantChat,
        ),
        PersonalAppMenuEntry(
            id = "marketplace",
            label = "WhoCaller Marketplace",
            subtitle = "Plain-English local requests",
            icon = Icons.Default.Storefront,
            isSelected = actions.isMarketplaceSelected,
            onSelect = actions.openMarketplace,
        ),
        PersonalAppMenuEntry(
            id = "whatsapp_status_saver",
            label = "WhatsApp Status Saver",
            subtitle = "Save Status Photos & HD Videos",
            icon = Icons.Default.Download,
            iconTint = Color(0xFF25D366),
            onSelect = actions.openWhatsAppStatusSaver,
        ),
        PersonalAppMenuEntry(
            id = "whatsapp_direct",
            label = "WhatsApp Direct",
            subtitle = "Chat without saving contacts",
            icon = Icons.AutoMirrored.Filled.Chat,
            iconTint = Color(0xFF25D366),
            onSelect = actions.openWhatsAppDirect,
        ),
        PersonalAppMenuEntry(
            id = "smart_calendar_alarms",
            label = "Smart Calendar & Alarms",
            subtitle = "Schedules, alarms & follow-ups",
            icon = Icons.Default.DateRange,
            onSelect = actions.openSmartCalendar,
        ),
        PersonalAppMenuEntry(
            id = "smart_call_alarm",
            label = "Smart Call Alarm",
            subtitle = "Voice wake-up alarms & reminders",
            icon = Icons.AutoMirrored.Filled.PhoneCallback,
            onSelect = actions.openSmartCallAlarm,
        ),
        PersonalAppMenuEntry(
            id = "video_alarm",
            label = "Video Alarm",
            subtitle = "Camera verification wake-ups",
            icon = Icons.Default.Videocam,
            onSelect = actions.openVideoAlarm,
        ),
        PersonalAppMenuEntry(
            id = "spam_shield",
            label = "Spam Shield",
            subtitle = "Reported spam callers & warnings",
            icon = Icons.Default.Shield,
            onSelect = actions.openSpamShield,
        ),
        PersonalAppMenuEntry(
            id = "who_checking_my_phone",
            label = "Who Checking My Phone",
            subtitle = "See who has been trying to get in",
            icon = Icons.Default.Security,
            onSelect = actions.openWhoCheckingMyPhone,
        ),
        PersonalAppMenuEntry(
            id = "ai_prompt_gallery",
            label = "AI Prompt Gallery",
            subtitle = "Trending Midjourney & ChatGPT art",
            icon = Icons.Default.AutoAwesome,
            onSelect = actions.openAiPromptGallery,
        ),
        PersonalAppMenuEntry(
            id = "candy_match_mini",
            label = "Candy Match Mini",
            subtitle = "Match-3 stress-buster game",
            icon = Icons.Default.SportsEsports,
            onSelect = actions.openCandyMatchMini,
        ),
        PersonalAppMenuEntry(
            id = "peter_english",
            label = "Peter English",
            subtitle = "Executive English & speaking",
            icon = Icons.Default.School,
            onSelect = actions.openPeterEnglish,
        ),
        PersonalAppMenuEntry(
            id = "who_caller_run",
            label = "WhoCaller Run",
            subtitle = "Outdoor GPS routes & snapshots",
            icon = Icons.AutoMirrored.Filled.DirectionsRun,
            onSelect = actions.openWhoCallerRun,
        ),
        PersonalAppMenuEntry(
            id = "daily_health_tracker",
            label = "Daily Health Tracker",
            subtitle = "Daily routine & wellness score",
            icon = Icons.Default.Favorite,
            onSelect = actions.openHealthTracker,
        ),
        PersonalAppMenuEntry(
            id = "ai_calorie_lens",
            label = "AI Calorie Lens",
            subtitle = "Snap a meal for instant calories",
            icon = Icons.Default.Restaurant,
            onSelect = actions.openCalorieLens,
        ),
    ) + listOfNotNull(
        actions.openMessageTemplates?.let {
            // Arguments go by position up to icon; onSelect has to be named because the parameter
            // after icon is isAvailable, which keeps its default of true.
            PersonalAppMenuEntry(PERSONAL_APP_ID_MESSAGE_TEMPLATES, "Message Templates Manager", "The words and pictures you send again and again", Icons.Default.EditNote, onSelect = it)
        },
        actions.openLocationManager?.let {
            // Present only when openLocationManager is non-null, and the entry's onSelect is that
            // same callback, passed through unchanged.
            PersonalAppMenuEntry(PERSONAL_APP_ID_LOCATION_MANAGER, "Location Manager", "The places you keep for later", Icons.Default.LocationOn, onSelect = it)
        },
        actions.setRingtone?.let {
            // Unlike its neighbours this entry uses a literal id with no shared constant, and it
            // reuses the music note icon of an earlier fixed entry, so it can be told apart only
            // by id or label.
            PersonalAppMenuEntry(id = "set_ringtone", label = "Set Ringtone", subtitle = "Give this number its own sound", icon = Icons.Default.MusicNote, onSelect = it)
        },
        actions.openEyeComfortSettings?.let {
            // Built the same way as the other optional entries: the let receiver becomes onSelect,
            // and a null callback yields null, which listOfNotNull then drops.
            PersonalAppMenuEntry(PERSONAL_APP_ID_EYE_COMFORT, "Eye Comfort", "Warm light for your eyes after sunset", Icons.Default.WbSunny, onSelect = it)
        },
        actions.openFocusTimer?.let {
            // Last in the list whenever present, since it is the final optional entry and nothing
            // is appended after it.
            PersonalAppMenuEntry(PERSONAL_APP_ID_FOCUS_TIMER, "Focus Timer", "A stretch of work, then a real break", Icons.Default.Timer, onSelect = it)
        },
    )
}
