/*
 * Wraps CallLogBackupPolicy.decide with two extra rules and maps its Decision onto an Offer that
 * adds ALREADY_ON_ITS_WAY. The in-progress flag is checked first. The policy then runs with a
 * cooldown chosen by whether the last offer worked. A RUN result is rechecked against the retry
 * backoff, because the policy lets user-initiated attempts skip every cooldown. messageFor reuses
 * the policy's message constants, so both objects show the same wording.
 */
package com.example.util

/**
 * The one question every call-log cloud-sync path asks before it runs, automatic or manual, so
 * the paths cannot disagree.
 *
 * Builds on [CallLogBackupPolicy], adding an in-progress check and a shorter retry backoff after
 * a failed offer.
 */
object CallLogCloudSyncGate {

    /** How long an automatic sync waits after a successful offer. */
    const val AUTOMATIC_INTERVAL_MS = 6L * 60L * 60L * 1000L

    /** How soon a failed offer may be retried. */
    const val RETRY_BACKOFF_MS = 15L * 60L * 1000L

    /** What a sync is allowed to do. */
    enum class Offer {
        /**
         * These four mirror CallLogBackupPolicy.Decision one-to-one, as the mapping in decide
         * shows.
         */
        RUN,
        UNCHANGED,
        TOO_SOON,
        NOTHING_TO_OFFER,

        /** An offer is already in progress; stand down and wait. */
        ALREADY_ON_ITS_WAY,
    }

    /** Decide whether a cloud sync of the current content should run now. */
    fun decide(
        offeredFingerprint: String?,
        lastOfferAt: Long,
        currentFingerprint: String,
        now: Long,
        userInitiated: Boolean = false,

        /** True when an offer is already under way; the gate then always stands down. */
        offerOnItsWay: Boolean = false,

        /** Whether the most recent offer completed cleanly. */
        lastOfferWorked: Boolean = true,

        /** How long to wait after a successful offer. */
        automaticIntervalMs: Long = AUTOMATIC_INTERVAL_MS,

        /** How soon a failed offer may be retried. */
        retryBackoffMs: Long = RETRY_BACKOFF_MS,
    ): Offer {
        // Runs before any content check, so an in-progress offer wins even when there is nothing
        // to back up.
        if (offerOnItsWay) return Offer.ALREADY_ON_ITS_WAY

        // The cooldown passed in is 21,600,000 ms after a success or 900,000 ms after a failure.
        val decision = CallLogBackupPolicy.decide(
            offeredFingerprint = offeredFingerprint,
            lastOfferAt = lastOfferAt,
            currentFingerprint = currentFingerprint,
            now = now,
            userInitiated = userInitiated,
            // A failed offer gets the short retry window, not the full success interval.
            minimumIntervalMs = if (lastOfferWorked) automaticIntervalMs else retryBackoffMs,
        )
        return when (decision) {
            CallLogBackupPolicy.Decision.NOTHING_TO_OFFER -> Offer.NOTHING_TO_OFFER
            CallLogBackupPolicy.Decision.UNCHANGED -> Offer.UNCHANGED
            CallLogBackupPolicy.Decision.TOO_SOON -> Offer.TOO_SOON
            // Example: a failed offer at 1,000,000 and a user tap at 1,300,000. The policy returns
            // RUN because the user initiated it, but 300,000 < 900,000 turns it into TOO_SOON. An
            // automatic attempt at the same moment was already TOO_SOON inside the policy.
            CallLogBackupPolicy.Decision.RUN -> {
                // After a failure, even a user-initiated attempt waits out the retry backoff.
                val retryTooSoon = !lastOfferWorked && lastOfferAt > 0L &&
                    (now - lastOfferAt) < retryBackoffMs
                if (retryTooSoon) Offer.TOO_SOON else Offer.RUN
            }
        }
    }

    /** The one customer-visible line for an offer. */
    fun messageFor(offer: Offer, recordsStored: Int = 0): String = when (offer) {
        Offer.RUN ->
            if (recordsStored > 0) "$recordsStored calls saved to your account."
            else CallLogBackupPolicy.MESSAGE_SAVED_ON_THIS_PHONE
        Offer.UNCHANGED -> CallLogBackupPolicy.MESSAGE_UP_TO_DATE
        Offer.TOO_SOON -> CallLogBackupPolicy.MESSAGE_LATER
        Offer.NOTHING_TO_OFFER -> CallLogBackupPolicy.MESSAGE_NOTHING_TO_SAVE
        // An in-progress sync shows the same "later" line as a cooldown.
        Offer.ALREADY_ON_ITS_WAY -> CallLogBackupPolicy.MESSAGE_LATER
    }
}
