/*
 * Maps a permission's current state to one of three actions, so that a needed permission is
 * requested at most once and a later refusal leads to an explanation and the settings screen. The
 * caller supplies whether the permission was asked before. The rationale constants hold the text
 * shown at the explanation step.
 */
package com.example.util

/**
 * One decision per permission: what to do with it when something depends on it.
 *
 * A permission that is needed but not granted is asked for once; after that,
 * the user is given an explanation and sent to the system settings instead.
 */
object PermissionRequestPolicy {

    enum class Action {
        /** Already granted, or nothing here depends on it. Leave the user alone. */
        NOTHING_TO_DO,

        /** Needed, not granted and not asked yet: ask for it. */
        ASK,

        /** Needed, not granted and asked before: explain and open the settings. */
        EXPLAIN_AND_OPEN_SETTINGS,
    }

    /**
     * @param granted whether the app currently holds the permission.
     * @param needed whether anything here depends on it.
     * @param askedBefore whether it has already been requested.
     */
    fun decide(granted: Boolean, needed: Boolean, askedBefore: Boolean): Action = when {
        // This branch is checked first, so a permission that is granted or not needed never
        // triggers a prompt, whatever askedBefore says.
        granted || !needed -> Action.NOTHING_TO_DO
        askedBefore -> Action.EXPLAIN_AND_OPEN_SETTINGS
        else -> Action.ASK
    }

    // The rationale texts shown to the user.

    const val CALLING_RATIONALE =
        "WhoCaller needs your phone's permission to place a call when you tap a name."

    const val CONTACTS_RATIONALE =
        "WhoCaller matches the calls that come to you with the people you already know."

    const val BACKGROUND_RUNNING_RATIONALE =
        "WhoCaller keeps watch over your calls and tells you when family arrives, even while your phone is resting."

    /** Every rationale. */
    val ALL_RATIONALES = listOf(
        BACKGROUND_RUNNING_RATIONALE,
        CONTACTS_RATIONALE,
        CALLING_RATIONALE,
    )
}
