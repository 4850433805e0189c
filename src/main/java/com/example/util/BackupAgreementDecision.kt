package com.example.util

/**
 * The user's standing authorisation to back up automatically, and what to do on a
 * given due night.
 */
object BackupAgreementDecision {

    /** What the nightly sweep should do. */
    enum class NightlyRun {
        /** Everything due was saved. */
        SUCCEEDED,

        /** Nothing of the user's is allowed to travel. */
        SKIPPED,

        /** The user has agreed and something due failed to save. Worth a retry. */
        RETRY
    }

    /**
     * The single arbiter of automatic uploading.
     *
     * Only an explicitly stored `true` allows it; null means no decision has been
     * made and must never become true.
     */
    fun isAutomaticRunAllowed(storedSwitchValue: Boolean?): Boolean =
        storedSwitchValue == true

    /**
     * Decides one due night.
     *
     * @param agreementGiven the user's standing permission to back up automatically.
     * @param anythingAllowedToTravel whether anything that is both due and allowed
     *   needs uploading.
     * @param somethingDueFailed whether any one of those tasks failed to save.
     */
    fun decideNightlyRun(
        agreementGiven: Boolean,
        anythingAllowedToTravel: Boolean,
        somethingDueFailed: Boolean
    ): NightlyRun = when {
        // No standing consent: nothing goes out unattended, no matter what is due.
        !agreementGiven -> NightlyRun.SKIPPED
        // Consented, but nothing is both due and allowed.
        !anythingAllowedToTravel -> NightlyRun.SKIPPED
        // Consented, and something that belongs to the user could not be saved.
        somethingDueFailed -> NightlyRun.RETRY
        else -> NightlyRun.SUCCEEDED
    }

    /**
     * An attempt is a failure only when it neither uploaded nor honoured an explicit
     * refusal. A refused upload is not counted as a failure.
     */
    fun isFailure(refused: Boolean, succeeded: Boolean): Boolean = !refused && !succeeded
}
