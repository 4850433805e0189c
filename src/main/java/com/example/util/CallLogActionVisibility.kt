/*
 * Filters call-log actions against ContactActionPreferences. It checks the action bar switch
 * first, then Work mode for Work-owned actions, then the mirrored pill.
 */
package com.example.util

/**
 * Decides which of the call-log row actions actually reach the screen.
 *
 * The action bar switch hides everything; Work-owned actions need Work mode;
 * actions that mirror a contact-screen pill follow that pill's visibility.
 *
 * Pure and state-free.
 */
object CallLogActionVisibility {

    /**
     * Actions that only ever appear while Work mode is on.
     */
    val WORK_OWNED_ACTIONS: Set<CallLogAction> = setOf(CallLogAction.BUSINESS_ENQUIRY)

    /** Whether [action] belongs to Work mode. */
    fun isWorkAction(action: CallLogAction): Boolean = action in WORK_OWNED_ACTIONS

    fun isShown(action: CallLogAction, preferences: ContactActionPreferences): Boolean {
        if (!preferences.actionBarEnabled) return false
        // Example: BUSINESS_ENQUIRY with the bar on and Work mode off is hidden. With Work mode
        // on, it has no pill, so it is shown.
        if (isWorkAction(action) && !preferences.workModeEnabled) return false
        // A mirrored action shows exactly when ContactActionVisibility shows its pill.
        return action.contactPill
            ?.let { ContactActionVisibility.isVisible(it, preferences) }
            // Actions without a contact-screen pill are not governed by the
            // pill toggles, so they stay shown.
            ?: true
    }

    /** Every visible action, in the enum's defined order. */
    fun visibleActions(preferences: ContactActionPreferences): List<CallLogAction> =
        CallLogAction.values().filter { isShown(it, preferences) }
}
