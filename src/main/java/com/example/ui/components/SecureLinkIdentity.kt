/*
 * Turns raw caller data into the name and number lines of the incoming call screen and into a
 * lookup key. nameLine and numberLine each trim their input, treat null as empty and fall back to
 * a fixed label, so neither line is ever blank. callerKey hands normalization to ContactKeyRules
 * after trimming. The functions share no state and can be called in any order.
 */
package com.example.ui.components

import com.example.data.model.ContactKeyRules
import java.util.Locale

/**
 * SecureLink incoming-call identity rules.
 *
 * The call screen renders two separate display lines - a name line and a
 * number line - each validated independently. This is display-layer only.
 */
object SecureLinkIdentity {

    /** Headline shown when no human name is known. Never a copy of the number. */
    const val UNKNOWN_CALLER_LABEL = "Unknown Caller"

    /** Secondary line shown when no number with a digit is known. */
    const val NO_NUMBER_LABEL = "No Number"

    /** Lower-case names that are treated as placeholders rather than real names. */
    private val PLACEHOLDER_NAMES = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "private number",
        "no number",
        "unknown / private number",
        "group call",
        "calling\u2026",
    )

    /** The headline line: a real human name, otherwise [UNKNOWN_CALLER_LABEL]. */
    fun nameLine(displayName: String?): String {
        // For example, "  Ana " becomes "Ana", while null or whitespace-only input returns the
        // label.
        val name = displayName?.trim().orEmpty()
        if (name.isEmpty()) return UNKNOWN_CALLER_LABEL
        // Only exact placeholder tokens are rejected; longer names that merely
        // contain such a word are kept verbatim.
        val lower = name.lowercase(Locale.US)
        // Lower-casing uses Locale.US, so matching does not depend on device locale: "Private
        // Number" gives the label.
        if (lower in PLACEHOLDER_NAMES) return UNKNOWN_CALLER_LABEL
        // A real name has to contain at least one letter.
        return if (name.any { it.isLetter() }) name else UNKNOWN_CALLER_LABEL
    }

    /** The number line: a real digits value, otherwise [NO_NUMBER_LABEL]. */
    fun numberLine(rawNumber: String?): String {
        val number = rawNumber?.trim().orEmpty()
        if (number.isEmpty()) return NO_NUMBER_LABEL
        // Text without a single digit is not a number.
        val hasDigit = number.any { it.isDigit() }
        // The trimmed text is shown unchanged, so "+1 (555) 010" keeps its formatting, while "***"
        // gives NO_NUMBER_LABEL.
        return if (hasDigit) number else NO_NUMBER_LABEL
    }

    /** Canonical key for the caller's number, built on [ContactKeyRules.canonicalKey]. */
    fun callerKey(rawNumber: String?): String =
        ContactKeyRules.canonicalKey(rawNumber?.trim().orEmpty())
}
