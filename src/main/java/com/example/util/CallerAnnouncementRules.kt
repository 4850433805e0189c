/*
 * Filters the names that may be spoken for a ringing call and compares dialed numbers by their
 * digits. chooseName runs both candidates through isRealName and prefers the name resolved for the
 * current ring. isSameCall strips every non-digit before comparing.
 */
package com.example.util

/**
 * Decides which caller name, if any, is announced when a call rings, and
 * whether two dialed strings are the same caller.
 */
object CallerAnnouncementRules {

    /**
     * A name that is genuinely a person's, rather than blank, a placeholder
     * or something containing a number.
     */
    fun isRealName(name: String?): Boolean {
        val text = name?.trim().orEmpty()
        if (text.isBlank()) return false
        if (DialerSpeechRules.isPlaceholderName(text)) return false
        // A name with no letter at all, such as punctuation alone, is rejected.
        if (!text.any { it.isLetter() }) return false
        if (DialerSpeechRules.containsNumber(text)) return false
        // Names starting with "Verified User" are not read out.
        return !text.startsWith("Verified User", ignoreCase = true)
    }

    /**
     * Chooses what to announce.
     *
     * @param knownName the name already known for the caller.
     * @param arrivingName the name resolved for the call that is ringing now.
     * @return the trimmed name to speak, or null to say nothing.
     */
    fun chooseName(knownName: String?, arrivingName: String?): String? {
        // Prefer the name resolved for this ring.
        if (isRealName(arrivingName)) return arrivingName!!.trim()
        // The non-null assertion holds because isRealName returns false for null.
        if (isRealName(knownName)) return knownName!!.trim()
        return null
    }

    /** True when two dialed strings most plausibly refer to the same subscriber. */
    fun isSameCall(first: String?, second: String?): Boolean {
        val a = digitsOf(first)
        val b = digitsOf(second)
        // An input with no digits never matches, not even another input without digits.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // Numbers of ten or more digits match when one ends with the other's
        // last ten digits, so a leading country code does not matter.
        val stem = 10
        // Numbers shorter than ten digits must be exactly equal to match.
        if (a.length < stem || b.length < stem) return false
        // Take "+1 (555) 010-1234" and "5550101234": their digits are 15550101234 and 5550101234.
        // The first ends with the second's last ten digits, so they match.
        return a.endsWith(b.takeLast(stem)) || b.endsWith(a.takeLast(stem))
    }

    private fun digitsOf(value: String?): String =
        value?.filter { it.isDigit() }.orEmpty()
}
