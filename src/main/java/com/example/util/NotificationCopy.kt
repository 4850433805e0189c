/*
 * Maps call states and caller details to notification text. callerName uses looksLikePhoneNumber
 * to fall back to UNKNOWN_CALLER, so a raw number never shows as a name. containsPhoneNumber finds
 * number-shaped runs inside free text, and fitsOneRow checks an action list against MAX_ACTIONS.
 */
package com.example.util

import kotlin.text.Regex

/**
 * The wording of the in-call notification.
 */
object NotificationCopy {

    /** The states a call notification has to describe. */
    enum class CallEvent { INCOMING, OUTGOING, ACTIVE, ON_HOLD, ENDED, MISSED }

    /** What goes on the status line. */
    fun callStatusLine(event: CallEvent): String = when (event) {
        CallEvent.INCOMING -> "Incoming call"
        CallEvent.OUTGOING -> "Calling"
        CallEvent.ACTIVE -> "Active call"
        CallEvent.ON_HOLD -> "Call on hold"
        CallEvent.ENDED -> "Call ended"
        CallEvent.MISSED -> "Missed call"
    }

    /**
     * The identity line: the trimmed name, or [UNKNOWN_CALLER] when it is empty or
     * looks like a phone number.
     */
    fun callerName(callerName: String): String =
        callerName.trim().takeIf { it.isNotEmpty() && !looksLikePhoneNumber(it) }
            ?: UNKNOWN_CALLER

    const val UNKNOWN_CALLER = "Unknown Caller"

    /**
     * Digits and phone punctuation only: no letters and at least one digit.
     */
    fun looksLikePhoneNumber(text: String): Boolean {
        val v = text.trim()
        if (v.isEmpty()) return false
        // "+1 (555) 010-2030" passes, "Room 12" fails on its letters, and "---" fails for having
        // no digit.
        if (v.any { it.isLetter() }) return false
        return v.any { it.isDigit() }
    }

    /** An embedded phone-shaped digit run, for scrubbing free text. */
    private val PHONE_LIKE = Regex("""\+?\d[\d\s\-().]{5,}\d""")

    /** Whether the text contains a phone-shaped digit run. */
    fun containsPhoneNumber(text: String): Boolean = PHONE_LIKE.containsMatchIn(text)

    /** The in-call action labels, in display order. */
    fun ongoingCallActionLabels(isMuted: Boolean): List<String> = listOf(
        "Disconnect",
        if (isMuted) "Unmute" else "Mute",
        "Hold"
    )

    /** Allowed action budget for one row. */
    const val MAX_ACTIONS = 3

    /**
     * ongoingCallActionLabels always gives three labels, which exactly fills this budget.
     */
    fun fitsOneRow(labels: List<String>): Boolean = labels.size <= MAX_ACTIONS
}
