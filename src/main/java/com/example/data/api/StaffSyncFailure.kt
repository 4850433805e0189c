/*
 * Lists staff sync failure reasons, each with a user-facing summary that StaffSyncException uses
 * as its message, and says which reasons are final.
 */
package com.example.data.api

enum class StaffSyncFailure(val humanSummary: String) {
    NOT_AVAILABLE("Your team's records are not ready for this yet."),
    REJECTED("Your team's records did not accept that change."),
    NOT_SIGNED_IN("Please sign in again to continue."),
    OWN_ACCOUNT_ONLY("This can only be done for your own account."),
    OFFLINE("We couldn't reach your team's records."),
    BUSY("Your team's records are busy right now."),
    LAST_OWNER("You're the only owner of this organisation."),
    NOT_SUPPORTED_YET("Your organisation's records can't do this yet.");

    /**
     * Every reason except OFFLINE and BUSY is final, so those two are the only non-final ones.
     */
    val isFinal: Boolean
        get() = this == NOT_AVAILABLE || this == REJECTED || this == NOT_SIGNED_IN ||
            this == OWN_ACCOUNT_ONLY || this == LAST_OWNER || this == NOT_SUPPORTED_YET
}
