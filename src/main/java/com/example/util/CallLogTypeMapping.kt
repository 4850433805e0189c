/*
 * Converts platform call-log type codes into CallType. The blocked flag is checked first, then the
 * platform code, and for plain incoming calls the duration decides between INCOMING and MISSED.
 * mapFromAnswerState builds its arguments and delegates to map, so both paths follow the same
 * rules.
 */
package com.example.util

import com.example.data.model.CallType

/**
 * Maps a platform call-log entry type to the app's internal [CallType], in one place so every
 * reader of the call log agrees on it.
 */
object CallLogTypeMapping {

    const val PLATFORM_INCOMING = 1
    const val PLATFORM_OUTGOING = 2
    const val PLATFORM_MISSED = 3

    /** Voicemail. A voicemail is a call that came in, so it is not treated as its own kind of call. */
    const val PLATFORM_VOICEMAIL = 4
    const val PLATFORM_REJECTED = 5
    const val PLATFORM_BLOCKED = 6
    const val PLATFORM_ANSWERED_EXTERNALLY = 7

    /** Marks a call whose duration is not known. */
    const val DURATION_UNKNOWN = -1

    /**
     * For example, map(1, 0) gives MISSED, map(1, 45) gives INCOMING and map(1, -1) gives
     * INCOMING. Any code with isBlocked = true gives BLOCKED.
     */
    fun map(platformType: Int, durationSeconds: Int, isBlocked: Boolean = false): CallType {
        if (isBlocked) return CallType.BLOCKED
        return when (platformType) {
            // Only this branch reads durationSeconds; every other code ignores it.
            PLATFORM_INCOMING -> incomingKindFor(durationSeconds)
            PLATFORM_OUTGOING -> CallType.OUTGOING
            PLATFORM_MISSED -> CallType.MISSED
            // A voicemail is a call that came in.
            PLATFORM_VOICEMAIL -> CallType.INCOMING
            // A rejected call was never answered, so it reads as missed.
            PLATFORM_REJECTED -> CallType.MISSED
            PLATFORM_BLOCKED -> CallType.BLOCKED
            PLATFORM_ANSWERED_EXTERNALLY -> CallType.INCOMING
            // Unknown values map to INCOMING rather than throwing; losing an entry is worse
            // than mislabelling one.
            else -> CallType.INCOMING
        }
    }

    /**
     * Maps a call's answer state: outgoing calls are OUTGOING with an unknown duration; incoming
     * calls are judged by their duration, as in [map]. [wasAnswered] is not consulted.
     */
    fun mapFromAnswerState(
        isOutgoing: Boolean,
        wasAnswered: Boolean,
        durationSeconds: Int,
        isBlocked: Boolean = false
    ): CallType = map(
        platformType = if (isOutgoing) PLATFORM_OUTGOING else PLATFORM_INCOMING,
        durationSeconds = if (isOutgoing) DURATION_UNKNOWN else durationSeconds,
        isBlocked = isBlocked
    )

    /** An incoming call with no talk time counts as missed. */
    private fun incomingKindFor(durationSeconds: Int): CallType =
        if (durationSeconds == 0) CallType.MISSED else CallType.INCOMING
}
