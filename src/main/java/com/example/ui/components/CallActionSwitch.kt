/*
 * Thirteen per-action switches, each pairing a preference key with a title and subtitle.
 * Declaration order sets ordinal and entries order, running from SPIDEY_ACTION_BAR at 0 through
 * SHARE at 12.
 */
package com.example.ui.components

/**
 * Every prefKey here is distinct, and none repeats a CallActionMasterSwitch key, so a lookup by
 * key finds exactly one entry across both enums.
 */
enum class CallActionSwitch(val prefKey: String, val title: String, val subtitle: String) {
    SPIDEY_ACTION_BAR("spideyAiEnabled", "Spidey AI Action Pills Bar", "Master switch to show or hide all action pills on cards"),
    DIRECTORY_SEARCH("showCloudLookupEnabled", "Sherlock AI Directory Search", "1-tap caller intelligence and public directory lookup on cards"),
    WHATSAPP("showWhatsAppActionsEnabled", "WhatsApp & WhatsApp Business", "1-tap chat and direct message without saving contact"),
    NOTES("showNotesActionsEnabled", "Contact Notes (Private)", "Local offline notes attached to contact and call history"),
    RATINGS("showRateReviewActionsEnabled", "Community Ratings & Reviews", "Submit star ratings, feedback, and view caller reputation"),
    TAGS("showContactTagsEnabled", "Contact Tags (#Work, #VIP)", "Categorize callers with color-coded label badges"),
    FILES("showFilesVaultActionsEnabled", "Drive", "Attach PDFs, images, and documents directly to callers"),
    GOOGLE_MEET("showGoogleMeetActionsEnabled", "Instant Google Meet Video", "Launch video conference room with instant link invite"),
    FOLLOW_UP("showFollowUpActionsEnabled", "Voice Follow-Up Alarms", "Schedule call-back reminders and smart voice notifications"),
    PIN("showPinActionsEnabled", "Pin to Top", "Keep important recent callers fixed at the top of the list"),
    COPY("showCopyActionEnabled", "Copy Phone Number", "1-tap clipboard copy pill right on call and contact cards"),
    FAVORITES("showFavoriteActionsEnabled", "Star & Favorite Callers", "Mark and prioritize VIPs and starred contacts"),
    /**
     * This prefKey does not follow the entry's name, so any lookup by key must use this exact
     * string as written.
     */
    SHARE("showQuickActionsEnabled", "Share This Caller", "Send this caller to somebody with one tap")
}
