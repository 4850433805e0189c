/*
 * Enumerates the caller-profile sheet actions; CallerProfileActions decides their order and
 * visibility, and every constant needs a branch in labelFor.
 */
package com.example.ui.components

/**
 * Every distinct action that can appear on the caller-profile sheet. See
 * [CallerProfileActions.visibleActions] for which actions are shown and
 * [CallerProfileActions.labelFor] for the label of each.
 */
enum class CallerProfileAction {
    CALL,
    WHATSAPP,
    WHATSAPP_BUSINESS,
    FAVORITE,
    SAVE_CONTACT,

    /** Set this caller's ringtone. */
    SET_RINGTONE,

    // Search the web for the caller's number.
    SEARCH_WEB,

    UPLOAD_PHOTO,
}
