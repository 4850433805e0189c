/*
 * Maps four sync flags to a banner State, then turns that State into a short label and a detail
 * line. Callers resolve the state first and pass it to both text functions, which depend on
 * nothing else.
 */
package com.example.util

/**
 * The words on the backup banner.
 *
 * The state and text are decided from their inputs alone:
 * - OFF       -> backup is not on
 * - SYNCING   -> something is actually in flight
 * - BACKED_UP -> a backup has run, and we can show when
 * - FAILED    -> we could not reach the cloud; this phone still has the data
 */
object BackupBannerCopy {

    enum class State {
        OFF,
        SYNCING,
        BACKED_UP,
        FAILED
    }

    fun statusLabel(state: State): String = when (state) {
        State.OFF -> "Backup is off"
        State.SYNCING -> "Syncing"
        State.BACKED_UP -> "Backed up"
        State.FAILED -> "Backup failed"
    }

    /**
     * A current error outranks an earlier backup: a backup that ran before and
     * failed now reads as a failure, not as safety.
     */
    fun resolveState(
        isSyncing: Boolean,
        isSuccess: Boolean,
        isError: Boolean,
        hasBackupEverRun: Boolean
    ): State = when {
        // The order settles conflicting flags: syncing beats everything, a current success beats a
        // current error, and a past backup counts only when no current flag is set. Example:
        // isSuccess false, isError true and hasBackupEverRun true give FAILED.
        isSyncing -> State.SYNCING
        isSuccess -> State.BACKED_UP
        isError -> State.FAILED
        hasBackupEverRun -> State.BACKED_UP
        else -> State.OFF
    }

    fun detailLine(
        state: State,
        savedCount: Int,
        lastSavedAt: String?
    ): String = when (state) {
        State.OFF -> "Your contacts stay on this phone until you turn backup on"
        State.SYNCING -> "Sending your latest changes to the cloud"
        State.FAILED -> "We could not reach the cloud. Your contacts are still safe on this phone."
        State.BACKED_UP -> {
            when {
                // A null or blank lastSavedAt is dropped, and a savedCount of zero or below hides
                // the count. Example: 5 and "10:30" give "5 items saved at 10:30".
                savedCount > 0 && !lastSavedAt.isNullOrBlank() ->
                    "$savedCount items saved at $lastSavedAt"
                savedCount > 0 -> "$savedCount items saved"
                !lastSavedAt.isNullOrBlank() -> "Saved at $lastSavedAt"
                else -> "Your contacts are backed up"
            }
        }
    }
}
