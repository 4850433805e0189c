/*
 * Reduces a written number to one canonical digit string and decides from its length and first
 * digit whether it gets a page. isAddressable and addressFor apply the same test to the result of
 * canonicalIdentifier.
 */
package com.example.util

/**
 * Decides whether a number can have a shareable profile page and builds that address.
 */
object ProfilePageAddress {

    // Digit-count bounds for an addressable number.
    private const val MIN_DIGITS = 7

    private const val MAX_DIGITS = 15

    /**
     * Canonical "one number" identifier: "" unless the trimmed text is all digits; leading "00" pairs
     * dropped, service series unwrapped, and a single leading zero dropped when 7–15 digits follow it.
     */
    fun canonicalIdentifier(identifier: String): String {
        val digits = identifier.trim()
        if (digits.isEmpty()) return ""
        // Any non-digit, such as a space or "+", rejects the whole input.
        if (!digits.all { it.isDigit() }) return ""
        var value = digits
        // Every leading "00" pair goes, so "00441234567890" becomes "441234567890".
        while (value.startsWith("00")) value = value.substring(2)
        value = DialerNumberRules.unwrapServiceSeries(value)
        // Strip a single leading zero only when what follows is still within the digit bounds.
        if (value.length > 1 && value.startsWith("0") && value.length - 1 in MIN_DIGITS..MAX_DIGITS) {
            // "01234567" becomes "1234567", while "0123456" keeps its zero because only six digits
            // follow, and so it fails the page test.
            value = value.substring(1)
        }
        return value
    }

    fun isAddressable(identifier: String): Boolean {
        val canonical = canonicalIdentifier(identifier)
        return canonical.length in MIN_DIGITS..MAX_DIGITS && !canonical.startsWith("0")
    }

    /** The public profile-page URL for a number, or "" when it can't have a page. */
    fun addressFor(identifier: String, baseUrl: String): String {
        val canonical = canonicalIdentifier(identifier)
        return if (
            canonical.length !in MIN_DIGITS..MAX_DIGITS ||
            canonical.startsWith("0")
        ) ""
        else baseUrl + canonical
    }
}
