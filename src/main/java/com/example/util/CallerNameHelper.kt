/*
 * Splits a display name into a first part and the rest. Blank or null input gives two empty
 * strings, a string that looks like a phone number stays whole in the first part, and a leading
 * title such as "Dr." stays joined to the next word.
 */
package com.example.util

import kotlin.text.Regex

object CallerNameHelper {
    private val TITLE_PREFIXES = setOf(
        "dr", "dr.",
        "mr", "mr.",
        "mrs", "mrs.",
        "ms", "ms.",
        "prof", "prof.",
        "er", "er.",
        "adv", "adv.",
        "shri", "smt"
    )

    fun splitFirstAndRestName(fullName: String?): Pair<String, String> {
        if (fullName.isNullOrBlank()) {
            return "" to ""
        }

        val trimmed = fullName.trim()
        
        // A name made only of phone-number characters, with at least one digit, is a number
        val otherChars = trimmed.count {
            !it.isDigit() && !it.isWhitespace() && it != '+' && it != '-' && it != '(' && it != ')'
        }
        // Only digits, whitespace, '+', '-', '(' and ')' are allowed, and at least one digit is
        // needed: "+1 (555) 010" stays whole, while "()" falls through to the word split.
        if (otherChars == 0 && trimmed.any { it.isDigit() }) {
            return trimmed to ""
        }

        // Runs of whitespace count as one separator, so the rest is rejoined with single spaces.
        val parts = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (parts.isEmpty()) {
            return trimmed to ""
        }
        if (parts.size == 1) {
            return parts[0] to ""
        }

        val firstWordLower = parts[0].lowercase().removeSuffix(".")
        // Matching ignores case and a trailing dot, so "DR.", "Dr" and "dr." all count as titles.
        val isTitle = TITLE_PREFIXES.contains(firstWordLower) || TITLE_PREFIXES.contains(parts[0].lowercase())

        // Examples: "Dr. Jane Doe" gives ("Dr. Jane", "Doe"), "Dr. Doe" gives ("Dr. Doe", ""), and
        // "Jane Ann Doe" gives ("Jane", "Ann Doe").
        return if (isTitle && parts.size >= 3) {
            // Keep the title together with the first actual name
            val firstPart = "${parts[0]} ${parts[1]}"
            val rest = parts.drop(2).joinToString(" ")
            firstPart to rest
        } else if (isTitle) {
            // Title and a single name stay whole
            trimmed to ""
        } else {
            val firstPart = parts[0]
            val rest = parts.drop(1).joinToString(" ")
            firstPart to rest
        }
    }
}
