/*
 * Decides which actions the caller-profile sheet shows and what each is labelled, without touching
 * Compose. visibleActions builds an ordered list from the pill preferences, the phone number and
 * the console look, using canReach as its digit-count guard. labelFor then maps each action to its
 * text.
 */
package com.example.ui.components

import com.example.util.ContactActionPill
import com.example.util.ContactActionPreferences
import com.example.util.ContactActionVisibility

/**
 * Pure, Compose-free logic for the caller-profile sheet's action row: which actions
 * are shown, and the label copy for each.
 */
object CallerProfileActions {

    /**
     * UI-only phone validity guard: a number is reachable when it has at least
     * seven digits.
     */
    fun canReach(phone: String): Boolean =
        phone.count(Char::isDigit) >= 7

    /** Every action shown, respecting [preferences]'s WhatsApp/WA Business pill toggles. */
    fun visibleActions(
        preferences: ContactActionPreferences,
        phone: String,
        consoleLook: Boolean = false,
    ): List<CallerProfileAction> = ArrayList<CallerProfileAction>(5).apply {
        add(CallerProfileAction.CALL)

        // WhatsApp and WhatsApp Business are added as a pair only when both pills are visible and
        // the number is reachable; "555-0123" has seven digits and qualifies, while "12345" does
        // not.
        if (ContactActionVisibility.isVisible(ContactActionPill.WHATSAPP, preferences) &&
            ContactActionVisibility.isVisible(ContactActionPill.WHATSAPP_BUSINESS, preferences) &&
            canReach(phone)
        ) {
            add(CallerProfileAction.WHATSAPP)
            add(CallerProfileAction.WHATSAPP_BUSINESS)
        }

        add(CallerProfileAction.FAVORITE)
        add(CallerProfileAction.SAVE_CONTACT)
        // Photo upload is left out in the console look, and actions keep the order in which they
        // are added.
        if (!consoleLook) add(CallerProfileAction.UPLOAD_PHOTO)
        // Ringtone and web search also need a reachable number, so an empty or short phone leaves
        // only Call, Favorite, Save Contact and possibly Photo.
        if (canReach(phone)) {
            add(CallerProfileAction.SET_RINGTONE)
            add(CallerProfileAction.SEARCH_WEB)
        }
    }

    /**
     * The label a given [action] renders as.
     *
     * [isFavorite] switches the Favorite label between `"Favorite"` and `"Favorited"`;
     * [isSavedContact] switches the contact label between `"Add Contact"` and `"Edit Contact"`.
     */
    fun labelFor(action: CallerProfileAction, isFavorite: Boolean = false, isSavedContact: Boolean = false): String = when (action) {
        CallerProfileAction.CALL -> "Call"
        CallerProfileAction.WHATSAPP -> "WhatsApp"
        CallerProfileAction.WHATSAPP_BUSINESS -> "WhatsApp Business"
        CallerProfileAction.FAVORITE -> if (isFavorite) "Favorited" else "Favorite"
        CallerProfileAction.SAVE_CONTACT -> if (isSavedContact) "Edit Contact" else "Add Contact"
        CallerProfileAction.SET_RINGTONE -> "Set Ringtone"
        CallerProfileAction.SEARCH_WEB -> "Search the web"
        CallerProfileAction.UPLOAD_PHOTO -> "Photo"
    }
}
