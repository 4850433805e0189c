/*
 * Lists the shortcut actions on call-log rows and, through contactPill, links each to the
 * contact-screen pill whose visibility it follows.
 */
package com.example.util

/**
 * The actions a person can reach without opening the contact, on the call-log
 * rows.
 *
 * Four actions have no contact-screen pill:
 *
 *  - Save contact, Suggest a name and Block caller stand alone.
 *  - Business enquiry is owned by Work mode, so it is decided by
 *    [CallLogActionVisibility] rather than by the family toggle.
 */
enum class CallLogAction {

    /** Open Sherlock's investigation. */
    SHERLOCK_LOOKUP,

    /**
     * Declaration order is the order visibleActions returns, so moving a constant moves its place
     * in that list.
     */
    WHATSAPP,
    WHATSAPP_BUSINESS,
    CONTACT_LABEL,
    PERSONAL_NOTE,
    PIN,
    RATE_REVIEW,
    FILES_VAULT,
    SCAN_DOCUMENT,
    MEET_ROOM,
    FOLLOW_UP,
    COPY_NUMBER,
    SHARE_CONTACT,
    FAVORITE,
    SAVE_CONTACT,
    SUGGEST_NAME,
    BLOCK_CALLER,

    /** Surfaces only while Work mode is on. */
    BUSINESS_ENQUIRY,
    ;

    /** The contact-screen pill this action mirrors, or null when it stands alone. */
    val contactPill: ContactActionPill?
        get() = when (this) {
            // The when has no else branch, so a new constant will not compile until it is mapped
            // here or added to the null group.
            SHERLOCK_LOOKUP -> ContactActionPill.LOOKUP
            WHATSAPP -> ContactActionPill.WHATSAPP
            WHATSAPP_BUSINESS -> ContactActionPill.WHATSAPP_BUSINESS
            CONTACT_LABEL -> ContactActionPill.TAGS
            PERSONAL_NOTE -> ContactActionPill.NOTES
            PIN -> ContactActionPill.PIN
            RATE_REVIEW -> ContactActionPill.RATINGS
            FILES_VAULT -> ContactActionPill.FILES
            SCAN_DOCUMENT -> ContactActionPill.SCAN_DOCUMENT
            MEET_ROOM -> ContactActionPill.GOOGLE_MEET
            FOLLOW_UP -> ContactActionPill.FOLLOW_UP
            COPY_NUMBER -> ContactActionPill.COPY
            SHARE_CONTACT -> ContactActionPill.SHARE
            FAVORITE -> ContactActionPill.FAVORITES

            // These four return null, which CallLogActionVisibility treats as shown once the
            // action bar, and Work mode for Work-owned actions, allow it.
            SAVE_CONTACT,
            SUGGEST_NAME,
            BLOCK_CALLER,
            BUSINESS_ENQUIRY,
            -> null
        }
}
