/*
 * Derives the signed-in reviewer's key and ownership checks from the session's current user,
 * reading it again on every call rather than keeping a copy. The account phone goes through
 * canonicalAccountDigits before it is used as the key, and the lowercased display name is the
 * fallback. Ownership checks compare a review's author name with the display name and also accept
 * a fixed set of placeholder names. They refuse outright when no account field is present.
 */
package com.example.util

/**
 * Single source of truth for the signed-in reviewer identity.
 *
 * Identity comes from the current [SessionAuthManager] user: account phone
 * (digits only), display name and email.
 *
 * **Phone canonicalization** reduces common Indian format variants
 * (`+91` / `91` country prefix, leading `0` trunk prefix, bare 10 digits)
 * to the same subscriber digits, so one number written in different
 * formats compares equal.
 */
object ReviewIdentity {

    /** Lowercase author names that always count as the signed-in user's own reviews. */
    private val LEGACY_AUTHOR_NAMES: Set<String> = setOf("you")

    /** Common Indian toll-free prefixes that legitimately appear as phone inputs
     *  but would be over-stripped by the country-code/leading-zero rules. */
    private val TOLL_FREE_SERIES = listOf("1800", "1600", "1860", "1861", "1862", "1863", "1880")

    /**
     * Pattern matching an Indian mobile: 10 digits, first digit 6-9,
     * preceded by `91`. Anchored at both ends so other 12-digit numbers
     * starting with `91` don't get their first two digits stripped.
     */
    private val INDIAN_MOBILE_WITH_COUNTRY = Regex("^91[6-9][0-9]{9}$")

    /**
     * Pattern matching an Indian mobile with a single leading `0` (the
     * trunk-prefix variant). Same digit shape as [INDIAN_MOBILE_WITH_COUNTRY]
     * but with a leading zero.
     */
    private val INDIAN_MOBILE_WITH_LEADING_ZERO = Regex("^0[6-9][0-9]{9}$")

    /**
     * Returns the trimmed display name of the current user, or empty when no one is signed in or
     * the name is null.
     */
    fun displayName(): String = SessionAuthManager.currentUser.value?.displayName?.trim() ?: ""

    /** Signed-in account phone, digits only. Empty if not signed in or no phone. */
    fun accountPhone(): String =
        SessionAuthManager.currentUser.value?.phoneNumber?.filter(Char::isDigit) ?: ""

    /** Signed-in account email, trimmed + lowercased. Empty if not signed in or no email. */
    fun accountEmail(): String =
        SessionAuthManager.currentUser.value?.email?.trim()?.lowercase() ?: ""

    /** Whether *anyone* is signed in: any of phone, display name or email is present. */
    fun hasAccount(): Boolean =
        accountPhone().isNotBlank() || displayName().isNotBlank() || accountEmail().isNotBlank()

    /**
     * Canonical reviewer identity: the canonical account phone if present,
     * otherwise the lowercased display name, otherwise empty.
     */
    fun reviewerKey(): String {
        // For example, "+91 98765 43210" gives the digits 919876543210, which the
        // mobile-with-country rule reduces to 9876543210, so every format of that number yields
        // the same key.
        val phone = canonicalAccountDigits(accountPhone())
        if (phone.isNotBlank()) return phone
        val name = displayName()
        // Lowercasing makes name-based keys ignore case, in line with the case-insensitive
        // ownership checks.
        if (name.isNotBlank()) return name.lowercase()
        return ""
    }

    /**
     * Reduces a phone-number string to its digits and strips an Indian
     * country code or trunk prefix, so different format variants compare equal.
     *
     * Numbers of 6 digits or fewer are returned as raw digits. Toll-free
     * series keep their digits, losing only a `91` or `0` prefix in front
     * of the series. Anything else that is not an Indian mobile is
     * returned as the raw digits.
     */
    fun canonicalAccountDigits(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // Empty or digit-free input gives an empty string, which reviewerKey treats as having no
        // phone.
        if (digits.isEmpty()) return ""
        // The toll-free rules run before the mobile patterns: 911800123456 and 01800123456 both
        // become 1800123456, and a bare 1800123456 stays unchanged.
        if (digits.length > 6) {
            // Toll-free series behind a `91` country prefix.
            if (digits.length >= 12 && digits.startsWith("91") &&
                TOLL_FREE_SERIES.any { digits.substring(2).startsWith(it) }
            ) return digits.substring(2)

            // Toll-free series behind a leading `0`.
            if (digits.length >= 11 && digits.startsWith("0") &&
                TOLL_FREE_SERIES.any { digits.substring(1).startsWith(it) }
            ) return digits.substring(1)

            // Bare toll-free series: leave fully alone.
            if (digits.length >= 10 && TOLL_FREE_SERIES.any { digits.startsWith(it) }) return digits

            // Indian mobile with `91` prefix.
            if (INDIAN_MOBILE_WITH_COUNTRY.matches(digits)) return digits.substring(2)

            // Indian mobile with leading `0` trunk prefix.
            if (INDIAN_MOBILE_WITH_LEADING_ZERO.matches(digits)) return digits.substring(1)
        }
        // Reached for six digits or fewer and for longer numbers no rule matched. For example,
        // 915123456789 fails the mobile pattern because 5 is not in 6-9, so it is returned as is.
        return digits
    }

    /**
     * Trims and lowercases before the set lookup, so " You " counts as a placeholder author.
     */
    fun isLegacyAuthorName(name: String): Boolean =
        name.trim().lowercase() in LEGACY_AUTHOR_NAMES

    /**
     * True when the review whose id is [rowId] and whose author_name is
     * [rowAuthorName] was written by the signed-in user.
     */
    fun isOwnReview(rowId: Long, rowAuthorName: String): Boolean {
        // Non-positive ids never count as owned, whatever the author name is.
        if (rowId <= 0) return false
        if (!hasAccount()) return false // guests cannot own a review
        val author = rowAuthorName.trim()
        val display = displayName()
        // A case-insensitive match with the display name wins. Otherwise only a placeholder name
        // such as "you" makes the review owned.
        if (display.isNotBlank() && author.equals(display, ignoreCase = true)) return true
        return isLegacyAuthorName(author)
    }

    /**
     * Name-only check: true when [rowAuthorName] matches the signed-in
     * user's display name, ignoring case.
     */
    fun isOwnReviewByName(rowAuthorName: String): Boolean {
        if (!hasAccount()) return false
        val author = rowAuthorName.trim()
        // A blank author never matches, and unlike isOwnReview this check does not accept
        // placeholder names.
        if (author.isEmpty()) return false
        val display = displayName()
        return display.isNotBlank() && author.equals(display, ignoreCase = true)
    }
}
