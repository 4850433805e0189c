/*
 * Decides the one string the dialer hands to text-to-speech for a caller id. spokenCallerName
 * trims the input and uses isPlaceholderName and containsNumber as its tests, falling back to
 * UNKNOWN_CALLER_PHRASE for blank, placeholder, letterless, number-carrying or status-label ids.
 * announcementText wraps that result in the incoming-call sentence. The object holds no mutable
 * state, so the functions can be called in any order.
 */
package com.example.util

import java.util.Locale

/**
 * Pure rules for what the dialer is allowed to *say* out loud.
 *
 * Anything read by the TTS engine is one of two things: the caller's name or
 * the fixed “unknown” phrase. These rules keep the TTS layer from speaking a
 * phone number, an empty placeholder, or a telecom status label.
 */
object DialerSpeechRules {

    /** Spoken in place of a number or unusable label. */
    const val UNKNOWN_CALLER_PHRASE = "an unknown number"

    /**
     * A consecutive digit run of this length or longer counts as a phone number,
     * so any caller id containing one is suppressed. A shorter digit run is left
     * to be judged as part of a name.
     */
    private const val NUMBER_RUN_LENGTH = 7

    /**
     * Entries are lower-case and carry no outer spaces, because isPlaceholderName compares against
     * the trimmed, Locale.ROOT-lowercased input; an entry with capitals or surrounding spaces
     * would never match.
     */
    private val PLACEHOLDER_NAMES = setOf(
        "unknown",
        "unknown number",
        "unknown caller",
        "unknown no",
        "unknown no.",
        "no name",
        "no caller",
        "no caller id",
        "private",
        "private number",
        "private caller",
        "calling",
        "calling…",
        "calling...",
        "mobile",
    )

    /**
     * True when the string is only a generic placeholder ([PLACEHOLDER_NAMES]) and not a
     * person's name. It does not reject status labels such as `Verified User ...`;
     * those are handled by [spokenCallerName].
     */
    fun isPlaceholderName(name: String): Boolean =
        name.trim().lowercase(Locale.ROOT) in PLACEHOLDER_NAMES

    /**
     * True when the caller id contains a consecutive digit run of [NUMBER_RUN_LENGTH] or
     * more. Any non-digit character resets the count, so digits split by dots or other
     * separators are not counted as one number.
     */
    fun containsNumber(name: String): Boolean {
        var run = 0
        for (c in name) {
            if (c.isDigit()) {
                // Example: "555-1234" builds runs of 3 and 4 and returns false, while "5551234"
                // reaches 7 on its last digit and returns true at once.
                if (++run >= NUMBER_RUN_LENGTH) return true
            } else {
                run = 0
            }
        }
        return false
    }

    /**
     * The only string the dialer may pass to TTS: the trimmed caller name, or
     * [UNKNOWN_CALLER_PHRASE]. Null, blank, placeholder, status-label, letterless and
     * number-carrying names are mapped to the unknown phrase.
     *
     * A name is speakable when it has at least one letter (in any script) and no phone
     * number hides in it. Punctuation is allowed.
     */
    fun spokenCallerName(name: String?): String {
        // A null name becomes the empty string, so null and blank input share the first fallback.
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isBlank()) return UNKNOWN_CALLER_PHRASE
        if (isPlaceholderName(trimmed)) return UNKNOWN_CALLER_PHRASE
        // Suppress a name that carries a phone number as a consecutive digit run.
        if (trimmed.any { it.isLetter() } && !containsNumber(trimmed)) {
            // Suppress status labels starting with "Verified User" even
            // when no phone number appears in the string.
            if (trimmed.startsWith("Verified User", ignoreCase = true)) return UNKNOWN_CALLER_PHRASE
            return trimmed
        }
        // Reached for letterless ids such as "555-1234" and for ids holding a seven-digit run such
        // as "Bob 5551234"; a name like "Room 12" returns the trimmed text at the line above
        // instead.
        return UNKNOWN_CALLER_PHRASE
    }

    /** The phrase spoken on an incoming call (always "Call from <name>"). */
    fun announcementText(name: String?): String = "Call from ${spokenCallerName(name)}"
}
