/*
 * Turns raw contact strings into one canonical digit key and derives every other check from it.
 * canonicalKey trims the input, gives a blank key for empty input or anything containing '@',
 * keeps only the digits, and strips a leading "91" or "0" from toll-free and mobile-style numbers.
 * filingKey, isStorableKey, isShareableKey, isSamePerson and isTollFree all call canonicalKey, so
 * any change to its rules changes all of them. spellingForms builds candidate spellings and keeps
 * only those that map back to the same key. No state is held beyond constants.
 */
package com.example.data.model

/**
 * Key rules for contact strings: every spelling of one number resolves to
 * a single canonical digit key.
 *
 * A number can be written many ways ("+91 …", "0…", "…-…-…"); all of them
 * must map to the same key so that lookups agree regardless of formatting.
 */
object ContactKeyRules {
    const val MIN_SHARED_DIGITS = 7

    const val MAX_SHARED_DIGITS = 20

    /**
     * Only these characters are removed by textKey; letters, '@' and whitespace other than a plain
     * space are kept.
     */
    private const val NOT_A_NUMBER = "+- ()./"

    /**
     * Toll-free number prefixes.
     */
    private val TOLL_FREE_SERIES = listOf(
        "1800",
        "1600",
        "1860",
        "1861",
        "1862",
        "1863",
        "1880",
    )

    /**
     * The canonical key for a raw contact string.
     * Emails and other named addresses are not subject to number
     * canonicalization and resolve to a blank key.
     *
     * Returns the digit key with "91" and "0" routing prefixes removed from
     * toll-free numbers and from 10-digit numbers starting with 6–9.
     */
    fun canonicalKey(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.contains('@')) {
            return ""
        }

        val digits = buildString {
            for (ch in trimmed) {
                if (ch.isDigit()) {
                    append(ch)
                }
            }
        }

        if (digits.isEmpty()) {
            return ""
        }

        // Short numbers stay exact.
        if (digits.length <= 6) {
            // Six or fewer digits skip prefix stripping, so "12 34" gives "1234".
            return digits
        }

        // Strip routing prefixes so every spelling of one number flattens to one key.
        return when {
            // Toll-free branches come before the mobile branches. Example: "+91 1800 123 4567" has
            // 13 digits, starts with "91", and the remainder starts with "1800", so it gives
            // "18001234567".
            digits.length >= 12 && digits.startsWith("91") &&
                startsWithTollFreeSeries(digits.substring(2)) -> digits.substring(2)

            // "018001234567" drops the leading zero and gives "18001234567".
            digits.length >= 11 && digits.startsWith("0") &&
                startsWithTollFreeSeries(digits.substring(1)) -> digits.substring(1)

            digits.length >= 10 && startsWithTollFreeSeries(digits) -> digits

            // The exact length check means longer numbers are never stripped. Example: "+91 98765
            // 43210" becomes "919876543210", its third digit is 9, so the key is "9876543210".
            digits.length == 12 && digits.startsWith("91") && digits[2] in '6'..'9' -> {
                digits.substring(2)
            }

            // "09876543210" has 11 digits and a 9 after the zero, so it gives "9876543210".
            digits.length == 11 && digits.startsWith("0") && digits[1] in '6'..'9' -> {
                digits.substring(1)
            }

            else -> digits
        }
    }

    /**
     * Filing label for a contact string: the canonical digit key when there is
     * one, otherwise the text key.
     */
    fun filingKey(raw: String): String {
        val dialable = canonicalKey(raw)
        if (dialable.isNotEmpty()) {
            return dialable
        }
        // Used when there is no digit key, for example with emails or digit-free text.
        return textKey(raw)
    }

    fun textKey(raw: String): String = buildString(raw.length) {
        for (ch in raw) {
            if (ch !in NOT_A_NUMBER) {
                append(ch)
            }
        }
    }

    fun isStorableKey(raw: String): Boolean = canonicalKey(raw).isNotEmpty()

    /**
     * A key is shareable only when its canonical form has between
     * [MIN_SHARED_DIGITS] and [MAX_SHARED_DIGITS] digits.
     */
    fun isShareableKey(raw: String): Boolean {
        val key = canonicalKey(raw)
        // The upper bound MAX_SHARED_DIGITS + 1 is excluded, so keys of 7 to 20 digits pass.
        return key.length in MIN_SHARED_DIGITS until (MAX_SHARED_DIGITS + 1)
    }

    /**
     * The spellings of one canonical number: the input without whitespace
     * plus the usual prefixed forms, keeping only those that resolve to the
     * same canonical key.
     */
    fun spellingForms(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.contains('@')) {
            return emptyList()
        }

        val nominal = canonicalKey(trimmed)
        if (nominal.isEmpty()) {
            return emptyList()
        }

        // For "9876543210", the "+", "91" and "+91" forms all map back to the same key, and
        // distinct removes the repeated bare key.
        val forms = listOf(
            trimmed.replace(Regex("\\s+"), ""),
            nominal,
            "+$nominal",
            "91$nominal",
            "+91$nominal",
        ).map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { canonicalKey(it) == nominal }
            .distinct()

        return forms
    }

    /** Same person across any two spellings of the number. */
    fun isSamePerson(first: String, second: String): Boolean {
        val keyA = canonicalKey(first)
        val keyB = canonicalKey(second)
        // Blank keys never match, so two emails are never the same person.
        return keyA.isNotEmpty() && keyA == keyB
    }

    /** Whether the canonical key is on a toll-free series. */
    fun isTollFree(raw: String): Boolean {
        val digits = canonicalKey(raw)
        // The check runs on the stripped key, so "+91 1800…" also counts as toll-free.
        return digits.isNotEmpty() && startsWithTollFreeSeries(digits)
    }

    /**
     * Whether the digit string begins with any of the toll-free prefixes.
     * @param digits The digits to check.
     */
    private fun startsWithTollFreeSeries(digits: String): Boolean =
        TOLL_FREE_SERIES.any(digits::startsWith)
}
