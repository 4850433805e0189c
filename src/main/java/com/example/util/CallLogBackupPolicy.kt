/*
 * Turns a cheap content fingerprint, the time of the last offer and whether the user asked into
 * one of four backup decisions, then into a single customer-facing line. Callers compute
 * fingerprint first, pass it to decide as currentFingerprint along with the previously offered
 * fingerprint and offer time, and hand the result to messageFor. decide checks in a fixed order:
 * empty content, then identical content, then the cooldown. Because of that order, an empty phone
 * never reports UNCHANGED and identical content never reports TOO_SOON. Nothing here reads or
 * writes stored state; callers supply every input.
 */
package com.example.util

/**
 * Decides whether the app should offer an automatic call-log backup, and what to tell the user
 * about it.
 *
 * An automatic backup only offers to run when:
 *  - there is something to back up,
 *  - it has not already been offered for this exact content (same fingerprint), and
 *  - at least [MINIMUM_INTERVAL_MS] has passed since the last offer.
 *
 * A user-initiated backup bypasses the interval, but still skips identical content.
 * Every state maps to one customer-facing line.
 */
object CallLogBackupPolicy {

    /** Shortest gap between two automatic offers. */
    const val MINIMUM_INTERVAL_MS = 30L * 60L * 1000L

    /** Outcome of [decide]. */
    enum class Decision {
        /** New content, outside the cooldown: offer to run the backup. */
        RUN,

        /** Identical content has already been offered. */
        UNCHANGED,

        /** New content, but a backup was offered too recently. */
        TOO_SOON,

        /** There is nothing to back up. */
        NOTHING_TO_OFFER,
    }

    /**
     * Names for the last offered fingerprint and offer time, the two facts decide takes as
     * offeredFingerprint and lastOfferAt.
     */
    const val KEY_OFFERED_FINGERPRINT = "last_backup_fingerprint"
    const val KEY_LAST_OFFER_AT = "last_backup_at"

    /** Whether the most recent offer completed cleanly. */
    const val KEY_LAST_OFFER_WORKED = "last_backup_worked"

    /** Preferences file holding these scheduling facts. */
    const val PREFS_NAME = "whocaller_call_log_backup"

    /** Customer-facing lines. */
    const val MESSAGE_SAVED_ON_THIS_PHONE = "Your call history is saved on this phone."
    const val MESSAGE_UP_TO_DATE = "Your call history is up to date."
    /**
     * Shared by TOO_SOON here and by the cloud-sync gate's TOO_SOON and ALREADY_ON_ITS_WAY, so the
     * user sees the same line for both.
     */
    const val MESSAGE_LATER = "Your call history is saved on this phone. We will save it again shortly."
    const val MESSAGE_NOTHING_TO_SAVE = "There are no calls to save yet."
    const val MESSAGE_COULD_NOT_SAVE = "We could not save your call history just now. Your calls are still safe on this phone."

    /**
     * A cheap fingerprint of the backup content: how many calls there are, plus the identity and
     * time of the newest one. Adding a call changes the fingerprint.
     *
     * An empty phone has no newest entry, so its fingerprint is the blank string.
     */
    fun fingerprint(count: Int, newestTimestamp: Long, newestId: Long): String {
        // Zero or negative counts both give the blank fingerprint that decide treats as
        // NOTHING_TO_OFFER. Otherwise fingerprint(12, 5000, 42) gives "12:5000:42".
        if (count <= 0) return ""
        return "$count:$newestTimestamp:$newestId"
    }

    /**
     * Decide whether to offer a backup now.
     *
     * [offeredFingerprint] is the last content an offer was made for. A null or empty value never
     * matches real content, so the first backup of non-empty content always offers.
     *
     * [minimumIntervalMs] is the cooldown for an automatic attempt; it defaults to
     * [MINIMUM_INTERVAL_MS].
     */
    fun decide(
        offeredFingerprint: String?,
        lastOfferAt: Long,
        currentFingerprint: String,
        now: Long,
        userInitiated: Boolean,
        minimumIntervalMs: Long = MINIMUM_INTERVAL_MS,
    ): Decision {
        // Checked first so empty content can never match a stored blank fingerprint and report
        // UNCHANGED.
        if (currentFingerprint.isBlank()) return Decision.NOTHING_TO_OFFER
        val alreadyOffered = !offeredFingerprint.isNullOrEmpty() && offeredFingerprint == currentFingerprint
        if (alreadyOffered) return Decision.UNCHANGED
        // A lastOfferAt of zero or less counts as never offered and skips the cooldown. With the
        // default 1,800,000 ms, an offer at 1,000,000 followed by a check at 2,740,000 gives
        // 1,740,000 < 1,800,000, so the result is TOO_SOON. A user-initiated call never reaches
        // TOO_SOON here.
        if (!userInitiated && lastOfferAt > 0L && (now - lastOfferAt) < minimumIntervalMs) {
            return Decision.TOO_SOON
        }
        return Decision.RUN
    }

    /** The one customer-visible line for a decision. */
    fun messageFor(decision: Decision, recordsStored: Int = 0): String = when (decision) {
        // RUN with recordsStored 0 falls back to the on-phone line; with 5 it reads "5 calls saved
        // to your account."
        Decision.RUN ->
            if (recordsStored > 0) "$recordsStored calls saved to your account." else MESSAGE_SAVED_ON_THIS_PHONE
        Decision.UNCHANGED -> MESSAGE_UP_TO_DATE
        Decision.TOO_SOON -> MESSAGE_LATER
        Decision.NOTHING_TO_OFFER -> MESSAGE_NOTHING_TO_SAVE
    }

    /** A credit may be charged only when at least one record was saved. */
    fun mayChargeFor(recordsStored: Int): Boolean = recordsStored > 0
}
