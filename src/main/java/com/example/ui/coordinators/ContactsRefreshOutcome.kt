package com.example.ui.coordinators

import com.example.data.model.CallerEntity

/**
 * Outcome of a manual contacts refresh, observed by the UI.
 */
sealed interface ContactsRefreshOutcome {
    /** The refresh completed with [contacts]; [newContactCount] is the number of
     *  newly added contacts. */
    data class Completed(val contacts: List<CallerEntity>, val newContactCount: Int) : ContactsRefreshOutcome

    /** The refresh failed for [reason]. */
    data class Failed(val reason: ContactsRefreshFailure) : ContactsRefreshOutcome
}
