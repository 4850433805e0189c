/*
 * Holds fixed lists describing the console features and the caller-card pills, plus a lookup of a
 * feature by id. REQUIRED lists 21 console features. Each has an id, a title, a permission key and
 * grid title keys, and two of them also carry extra alternate names. REQUIRED_CALLER_CARD_PILLS
 * lists 15 pills, each with an id, a label and alternate spellings. byId searches only the feature
 * list. Both lists are built once, when the object is first accessed, as read-only lists, so every
 * caller sees the same entries in the order written.
 */
package com.example.util

/** Pure metadata only. Nothing here stars, opens, locks, unlocks, starts a service, or reads user data. */
object TronFeatureParity {
    /**
     * Id of the first REQUIRED entry, so byId(CONSOLE_SWITCH_ID) returns the Tron AI feature;
     * changing this value changes that entry's id too.
     */
    const val CONSOLE_SWITCH_ID = "tron_ai"

    /**
     * Ids in this list are unique, which keeps byId unambiguous; if a duplicate were added, byId
     * would return the earlier entry. The files entry maps to two grid title keys and set_ringtone
     * to none, so code reading gridTitles must handle both more than one key and zero keys.
     */
    val REQUIRED = listOf(
        TronConsoleFeature(CONSOLE_SWITCH_ID, "Tron AI", permissionKey = "TRON_AI_CONSOLE", gridTitles = listOf("app_item_tron_ai")),
        TronConsoleFeature("bluetooth_phone_finder", "Bluetooth Phone Finder", permissionKey = "BLUETOOTH_PHONE_FINDER", gridTitles = listOf("app_item_bluetooth_finder")),
        TronConsoleFeature("lucky_scratch_voucher", "Lucky Scratch Voucher", permissionKey = "SCRATCH_VOUCHER", gridTitles = listOf("app_item_scratch_voucher")),
        TronConsoleFeature("dj_party", "WhoCaller DJ Party", permissionKey = "DJ_PARTY", gridTitles = listOf("app_item_dj_party")),
        TronConsoleFeature("instant_chat", "Instant Chat", permissionKey = "INSTANT_CHAT", gridTitles = listOf("app_item_instant_chat")),
        TronConsoleFeature("marketplace", "WhoCaller Marketplace", permissionKey = "WHOCALLER_MARKETPLACE", gridTitles = listOf("app_item_marketplace")),
        TronConsoleFeature("whatsapp_status_saver", "WhatsApp Status Saver", permissionKey = "WHATSAPP_STATUS_SAVER", gridTitles = listOf("app_item_whatsapp_status_saver")),
        TronConsoleFeature("whatsapp_direct", "WhatsApp Direct", permissionKey = "WHATSAPP_DIRECT_CALL", gridTitles = listOf("app_item_whatsapp_direct")),
        TronConsoleFeature("smart_calendar_alarms", "Smart Calendar & Alarms", permissionKey = "CALENDAR_ALARM_TRACKER", gridTitles = listOf("app_item_calendar_planner")),
        TronConsoleFeature("smart_call_alarm", "Smart Call Alarm", permissionKey = "SMART_CALL_ALARM", gridTitles = listOf("app_item_smart_call_alarm")),
        TronConsoleFeature("video_alarm", "Video Alarm", permissionKey = "VIDEO_ACTION_ALARM", gridTitles = listOf("app_item_video_alarm")),
        TronConsoleFeature("spam_shield", "Spam Shield", permissionKey = "REALTIME_SPAM_SHIELD", gridTitles = listOf("app_item_spam_shield")),
        TronConsoleFeature("who_checking_my_phone", "Who Checking My Phone", permissionKey = "WHO_CHECKING_MY_PHONE", gridTitles = listOf("app_item_who_checking_my_phone")),
        TronConsoleFeature("ai_prompt_gallery", "AI Prompt Gallery", permissionKey = "AI_PHOTO_PROMPT_ENGINE", gridTitles = listOf("app_item_ai_prompts")),
        TronConsoleFeature("candy_match_mini", "Candy Match Mini", permissionKey = "CANDY_MATCH_MINI", gridTitles = listOf("app_item_candy_game")),
        TronConsoleFeature("peter_english", "Peter English", permissionKey = "PETER_ENGLISH", gridTitles = listOf("app_item_peter_english")),
        TronConsoleFeature("files", "Drive", listOf(
            "Files", "Private Vault", "WhoCaller Notes & Vault", "notes_and_vault", "vault"
        ), permissionKey = "CLOUD_STORAGE_VAULT", gridTitles = listOf("app_item_notes_vault", "app_item_files")),
        TronConsoleFeature("who_caller_run", "WhoCaller Run", permissionKey = "WHOCALLER_RUN", gridTitles = listOf("app_item_whocaller_run")),
        TronConsoleFeature("daily_health_tracker", "Daily Health Tracker", permissionKey = "DAILY_HEALTH_TRACKER", gridTitles = listOf("app_item_health_tracker")),
        TronConsoleFeature("ai_calorie_lens", "AI Calorie Lens", permissionKey = "AI_CALORIE_TRACKER", gridTitles = listOf("app_item_calorie_tracker")),
        TronConsoleFeature("set_ringtone", "Set Ringtone", listOf(
            "Ringtone", "caller_ringtone", "ringtone_picker", "Choose Ringtone"
        ), permissionKey = "", gridTitles = emptyList())
    )

    /**
     * Pills are kept apart from REQUIRED, so byId never finds them; only files and set_ringtone
     * have an id in both lists. The alternate spellings list upper-case forms as separate entries,
     * so a new spelling needs its casings added too wherever callers compare text exactly.
     */
    val REQUIRED_CALLER_CARD_PILLS = listOf(
        TronCallerCardPill(
            "scan_document",
            "DocScanner",
            listOf("Scan Doc", "SCAN DOCUMENT", "SCAN DOC", "DocScanner", "DOCSCANNER")
        ),
        TronCallerCardPill(
            "google_meet",
            "Google Meet",
            listOf("Meet", "Meet Room", "Video Room", "VIDEO ROOM", "GOOGLE MEET")
        ),
        TronCallerCardPill("follow_up", "Follow Up", listOf("Follow-Up", "Call Back Later", "CALL BACK LATER")),
        TronCallerCardPill("pin", "Pin", listOf("Pin To Top", "PIN TO TOP", "Pinned", "PINNED")),
        TronCallerCardPill("copy", "Copy", listOf("Copy Phone", "Copy Phone Number", "COPY PHONE")),
        TronCallerCardPill("share", "Share", listOf("Share Contact", "SHARE CONTACT")),
        TronCallerCardPill("ratings", "Ratings", listOf("Reviews", "Rate", "RATINGS", "REVIEWS")),
        TronCallerCardPill("lookup", "Lookup", listOf("Sherlock AI", "SHERLOCK AI", "Sherlock")),
        TronCallerCardPill("save_contact", "Save Contact", listOf("+ Save Contact", "Add Contact", "SAVE CONTACT")),
        TronCallerCardPill("suggest_name", "Suggest Name", listOf("Suggest", "SUGGEST NAME")),
        TronCallerCardPill("block", "Block", listOf("Unblock", "BLOCK", "UNBLOCK", "Block Caller")),
        TronCallerCardPill("edit", "Edit", listOf("Edit Contact", "EDIT CONTACT")),
        TronCallerCardPill("business_enquiry", "Business Enquiry", listOf("Enquiry", "BUSINESS ENQUIRY")),
        TronCallerCardPill(
            "files",
            "Drive",
            listOf("Files", "Private Vault", "PRIVATE VAULT", "Vault", "Files Vault")
        ),
        TronCallerCardPill(
            "set_ringtone",
            "Set Ringtone",
            listOf("RINGTONE", "Ringtone", "SET RINGTONE", "Choose Ringtone")
        )
    )

    /**
     * Scans REQUIRED in order and returns the first entry whose id equals the argument exactly,
     * case-sensitive: byId("files") gives the Drive entry, while byId("scan_document") or
     * byId("FILES") gives null.
     */
    fun byId(id: String): TronConsoleFeature? = REQUIRED.firstOrNull { it.id == id }
}
