/*
 * Decides whether a number is exempt from screening: either PhoneNumberNormalizer marks it special
 * or toll-free, or it has at least ten digits and starts with a listed series.
 */
package com.example.util

object VerifiedHelplineRules {

    private val OTHER_SERVICE_SERIES = listOf("1888", "1877", "1866", "1855")

    fun mustNeverBeScreened(phone: String): Boolean {
        // Compare on the digits only.
        val digits = phone.filter { it.isDigit() }
        // Input with no digits at all is never exempt, and the normalizer is not consulted for it.
        if (digits.isEmpty()) return false

        if (PhoneNumberNormalizer.isSpecialOrTollFree(phone)) return true

        return OTHER_SERVICE_SERIES.any { prefix ->
            digits.length >= 10 && digits.startsWith(prefix)
        }
    }
}
