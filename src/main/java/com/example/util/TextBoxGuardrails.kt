/*
 * Cleans raw text-box input for each field type and caps its length. Each clamp function returns
 * empty input unchanged, then runs a fixed chain of replacements (NUL removal, line-break
 * handling, removal of anything between angle brackets) and truncates to that field's MAX constant
 * last. clampPhone instead keeps only a set of allowed characters. The functions keep no state and
 * can be called in any order.
 */
package com.example.util

/**
 * Purpose:
 * Centralizes character clamping for UI text boxes to enforce strict size boundaries
 * and sanitize inputs, keeping oversized pastes from breaking layouts.
 */
object TextBoxGuardrails {

    // Maximum lengths for UI textboxes
    const val MAX_NAME_LENGTH = 50
    /**
     * Limits count UTF-16 chars, the unit String.length and take() measure.
     */
    const val MAX_PHONE_LENGTH = 16
    const val MAX_TAG_LENGTH = 30
    const val MAX_REVIEW_LENGTH = 250
    const val MAX_NOTES_LENGTH = 500
    const val MAX_SEARCH_LENGTH = 60

    /**
     * Tags are stripped after line breaks become spaces, so "<b\n>" turns into "<b >" and is still
     * removed.
     */
    fun clampName(input: String): String {
        if (input.isEmpty()) return input
        var out = input
        // Strip NUL characters
        out = out.replace("\u0000", "")
        // Normalize whitespace/newlines
        out = out.replace(Regex("[\\r\\n\\t]+"), " ")
        // Strip HTML tags
        out = out.replace(Regex("<[^>]*>"), "")
        // Clamp size
        if (out.length > MAX_NAME_LENGTH) out = out.take(MAX_NAME_LENGTH)
        // Truncation runs last, so the cap applies to the already cleaned text.
        return out
    }

    fun clampPhone(input: String): String {
        if (input.isEmpty()) return input
        val builder = StringBuilder()
        for (char in input) {
            // Only these characters survive, e.g. "tel: +1 (555)" becomes " +1 (555)".
            if (char.isDigit() || char == '+' || char == ' ' || char == '-' || char == '(' || char == ')') {
                builder.append(char)
            }
        }
        var out = builder.toString()
        if (out.length > MAX_PHONE_LENGTH) out = out.take(MAX_PHONE_LENGTH)
        return out
    }

    fun clampTag(input: String): String {
        if (input.isEmpty()) return input
        var out = input
        out = out.replace("\u0000", "")
        // Unlike clampName, breaks and tabs are deleted rather than spaced, so "a\nb" becomes
        // "ab".
        out = out.replace(Regex("[\\r\\n\\t]+"), "")
        out = out.replace(Regex("<[^>]*>"), "")
        // Strip leading '#' marker symbols if present
        out = out.trimStart('#')
        if (out.length > MAX_TAG_LENGTH) out = out.take(MAX_TAG_LENGTH)
        return out
    }

    fun clampReview(input: String): String {
        if (input.isEmpty()) return input
        var out = input
        out = out.replace("\u0000", "")
        // Compress runs of 3+ line breaks into a single blank line
        out = out.replace(Regex("[\\r\\n]{3,}"), "\n\n")
        out = out.replace(Regex("<[^>]*>"), "")
        if (out.length > MAX_REVIEW_LENGTH) out = out.take(MAX_REVIEW_LENGTH)
        return out
    }

    fun clampNotes(input: String): String {
        if (input.isEmpty()) return input
        var out = input
        out = out.replace("\u0000", "")
        out = out.replace(Regex("[\\r\\n]{3,}"), "\n\n")
        out = out.replace(Regex("<[^>]*>"), "")
        if (out.length > MAX_NOTES_LENGTH) out = out.take(MAX_NOTES_LENGTH)
        return out
    }

    fun clampSearch(input: String): String {
        if (input.isEmpty()) return input
        var out = input
        out = out.replace("\u0000", "")
        // Unlike the other clamps, tabs and angle-bracket text are left in place.
        out = out.replace(Regex("[\\r\\n]+"), " ")
        if (out.length > MAX_SEARCH_LENGTH) out = out.take(MAX_SEARCH_LENGTH)
        return out
    }
}
