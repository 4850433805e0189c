/*
 * Lists the tabs the app can show. Each constant's ordinal follows its position in the list, so
 * reordering or inserting constants changes their ordinals.
 */
package com.example.ui

/** The tabs the app can show. */
enum class WhoCallerTab {
    CALLS,
    MESSAGES,
    FAVORITES,
    BLOCKED,
    SEARCH,
    CONTACTS,
    DIALER,
    CALENDAR,
    SETTINGS,
    FAMILY_SHIELD,
    WHATSAPP_WEB,
    BUSINESS,
    APPS_STORE,
    AI_PROMPTS_GALLERY,
    ADMIN_PORTAL,
    PROFILE,
    PERSONAL_CHAT,
    MARKETPLACE,
    SPAM_SHIELD,
    DOOM_AI_ANALYTICS,
    WHO_CALLER_DRIVE
}
