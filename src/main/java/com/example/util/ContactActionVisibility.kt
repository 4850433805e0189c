/*
 * Maps each ContactActionPill to the preference toggle that controls it, and visiblePills filters
 * ALL_PILLS through isVisible while keeping enum declaration order. isVisible checks three things
 * in turn: the master switch, membership in WORK_OWNED_PILLS, and then a per-pill toggle.
 * WORK_OWNED_PILLS is empty, so PERSONAL_PILLS holds every enum value and the work-mode branch is
 * never taken.
 */
package com.example.util

/**
 * Single source of truth for:
 *  - which action pills appear on the contact detail top action bar, and
 *  - which of those belong to the Work workspace (work-only actions).
 *
 * Every pill is hidden while `ContactActionPreferences.actionBarEnabled` is off.
 * Personal actions then follow their own toggle; work-owned actions need both
 * `workModeEnabled` and `workAgreementGiven`.
 *
 * Any newly introduced work-only pill must be added to [WORK_OWNED_PILLS] so it
 * obeys the work-mode gate.
 */
object ContactActionVisibility {

    /** Every pill rendered by the contact detail top action bar. */
    val ALL_PILLS: List<ContactActionPill> = ContactActionPill.values().toList()

    /** Pills owned by the Work workspace (work-only actions). None today —
     *  every current pill is a personal action. */
    val WORK_OWNED_PILLS: Set<ContactActionPill> = emptySet()

    /** Pills that belong to the Personal workspace. */
    val PERSONAL_PILLS: Set<ContactActionPill> = ALL_PILLS.toSet() - WORK_OWNED_PILLS

    /**
     * PERSONAL_PILLS is every enum value minus the work set, so this returns true for every pill
     * until one is added to WORK_OWNED_PILLS.
     */
    fun isPersonalAction(pill: ContactActionPill): Boolean = pill in PERSONAL_PILLS

    /**
     * Pure predicate used by the call site. Nothing is visible while the master
     * action-bar toggle is off; a work-owned action also needs the work-mode
     * gate, a personal action its own toggle.
     */
    fun isVisible(
        pill: ContactActionPill,
        preferences: ContactActionPreferences,
    ): Boolean {
        // This check comes first so that a disabled bar overrides individual toggles. For example,
        // with actionBarEnabled=false and lookupEnabled=true, LOOKUP still returns false.
        if (!preferences.actionBarEnabled) {
            return false
        }

        // A work-owned pill returns here without reading its personal toggle. With the defaults,
        // where both work flags are false, such a pill stays hidden.
        if (pill in WORK_OWNED_PILLS) {
            return preferences.workModeEnabled && preferences.workAgreementGiven
        }

        // The when has no else branch, so a new enum value will not compile until it is mapped
        // here.
        return when (pill) {
            ContactActionPill.LOOKUP -> preferences.lookupEnabled
            ContactActionPill.COPY -> preferences.copyEnabled
            ContactActionPill.WHATSAPP -> preferences.whatsAppEnabled
            // Both WhatsApp variants share one toggle, so turning it off hides both.
            ContactActionPill.WHATSAPP_BUSINESS -> preferences.whatsAppEnabled
            ContactActionPill.NOTES -> preferences.notesEnabled
            ContactActionPill.RATINGS -> preferences.ratingsEnabled
            ContactActionPill.TAGS -> preferences.tagsEnabled
            // SHARE follows quickActionsEnabled; there is no share-specific toggle.
            ContactActionPill.SHARE -> preferences.quickActionsEnabled
            ContactActionPill.FAVORITES -> preferences.favoritesEnabled
            ContactActionPill.PIN -> preferences.pinEnabled
            ContactActionPill.FILES -> preferences.filesVaultEnabled
            // FILES and SCAN_DOCUMENT both follow filesVaultEnabled.
            ContactActionPill.SCAN_DOCUMENT -> preferences.filesVaultEnabled
            ContactActionPill.GOOGLE_MEET -> preferences.googleMeetEnabled
            ContactActionPill.FOLLOW_UP -> preferences.followUpEnabled
        }
    }

    /** Convenience: the visible pills for these preferences, in bar order. */
    fun visiblePills(preferences: ContactActionPreferences): List<ContactActionPill> =
        ALL_PILLS.filter { isVisible(it, preferences) }
}
