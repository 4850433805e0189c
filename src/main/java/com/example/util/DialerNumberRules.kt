/*
 * Classifies digit strings as national help lines or as numbers in the four-digit service series,
 * and adds or strips the trunk 0 and country 91 prefixes around them. The series lists are built
 * once, when the object loads, by filtering 1000..1999 through ContactKeyRules.isTollFree and then
 * splitting the result by the local-rate prefix. Every matching function works on SERVICE_SERIES.
 * Inputs are expected to hold digits only, so phone text should go through digitsOnly first, as
 * isSpecialOrTollFree does.
 */
package com.example.util

import com.example.data.model.ContactKeyRules

/**
 * Number-shape rules for special numbers: four-digit service series from the
 * 1000..1999 ground and the national help lines.
 */

object DialerNumberRules {
    /**
     * These lists are built eagerly at initialisation. The prefix used by the filters is a
     * compile-time const, so declaring it further down does not leave it unset when they run.
     */
    private val SERIES_GROUND: List<String> = (1000..1999).map { it.toString() }

    /** Series from the 1000..1999 ground that [ContactKeyRules.isTollFree] accepts. */
    val SERVICE_SERIES: List<String> = SERIES_GROUND
        .filter { ContactKeyRules.isTollFree(it) }

    /** Service series that do not start with [LOCAL_RATE_SERIES_PREFIX]. */
    val CUSTOMER_SERVICE_SERIES: List<String> = SERVICE_SERIES
        .filter { !it.startsWith(LOCAL_RATE_SERIES_PREFIX) }

    /** Service series that start with [LOCAL_RATE_SERIES_PREFIX]. */
    val LOCAL_RATE_SERIES: List<String> = SERVICE_SERIES
        .filter { it.startsWith(LOCAL_RATE_SERIES_PREFIX) }

    /** The local-rate block's shared leading series. */
    private const val LOCAL_RATE_SERIES_PREFIX = "186"

    /** The national help lines. */
    val NATIONAL_HELP_LINES: Set<String> = setOf(
        "100", "101", "102", "108", "109", "112", "139", "181",
        "1090", "1091", "1098", "1920", "1930", "14400"
    )

    /** Strip a phone number to pure digits. */
    fun digitsOnly(phone: String): String = phone.filter(Char::isDigit)

    /** Is [digits] exactly one of the national help lines? */
    fun isHelpLine(digits: String): Boolean = digits in NATIONAL_HELP_LINES

    /**
     * Does [digits] match any series in [series] in its bare, trunk-prefixed
     * (`0<series>`) or country-coded (`91<series>`) form?
     */
    fun matchesSeries(digits: String, series: List<String>): Boolean {
        if (digits.isEmpty()) return false
        // Each form needs its prefix followed by at least ten digits: 10 digits bare, 11 with the
        // trunk 0 and 12 with 91. A nine-digit string that starts with a series never matches.
        return series.any { code ->
            (digits.length >= 10 && digits.startsWith(code)) ||
                (digits.length >= 11 && digits.startsWith("0$code")) ||
                (digits.length >= 12 && digits.startsWith("91$code"))
        }
    }

    /**
     * Does [digits] sit in one of the service series ([SERVICE_SERIES]) — in its
     * bare, trunk-prefixed (`0<series>`) or country-coded (`91<series>`) form?
     */
    fun isServiceSeries(digits: String): Boolean = matchesSeries(digits, SERVICE_SERIES)

    /** Is this a ten-digit number starting with `1`? */
    fun hasServiceLineShape(digits: String): Boolean =
        digits.length == 10 && digits.startsWith("1")

    /**
     * Which service series ([SERVICE_SERIES]) a bare number of at least ten
     * digits starts with, or null.
     */
    fun seriesOf(digits: String): String? {
        if (digits.isEmpty()) return null
        // The codes are distinct four-digit strings, so at most one can prefix a given number, and
        // firstOrNull returns that one.
        return SERVICE_SERIES.firstOrNull { code ->
            digits.length >= 10 && digits.startsWith(code)
        }
    }

    /**
     * The first of [digits], [digits] without a leading `0`, or [digits] without
     * a leading `91` that has at least ten digits and starts with a service
     * series; null when none does.
     */
    fun serviceLineDigits(digits: String): String? {
        // The unchanged digits are tried first, then the forms without 0 and without 91. For
        // example, 0 followed by a ten-digit service line fails the first test and is returned
        // without its 0.
        val tail = listOf(digits, digits.removePrefix("0"), digits.removePrefix("91"))
        return tail.firstOrNull { candidate ->
            candidate.length >= 10 && SERVICE_SERIES.any { code -> candidate.startsWith(code) }
        }
    }

    /**
     * Reduce a trunk-prefixed (`0<...>`) or country-coded (`91<...>`) number to
     * its bare form when its series is one of [SERVICE_SERIES]; otherwise return
     * [digits] unchanged.
     */
    fun unwrapServiceSeries(digits: String): String {
        // For each series the 91 form is checked before the 0 form, and the first hit returns the
        // number without its prefix. A 12-digit 91-prefixed match therefore loses two digits and
        // an 11-digit 0-prefixed match loses one.
        SERVICE_SERIES.forEach { code ->
            if (digits.length >= 12 && digits.startsWith("91$code")) return digits.substring(2)
            if (digits.length >= 11 && digits.startsWith("0$code")) return digits.substring(1)
        }
        return digits
    }

    /** True when [phone] is a help line or a service-series number. */
    fun isSpecialOrTollFree(phone: String): Boolean {
        val digits = digitsOnly(phone)
        // Help lines match only exactly, while the service-series check accepts any long enough
        // number with a matching prefix.
        return digits.isNotEmpty() && (isHelpLine(digits) || isServiceSeries(digits))
    }

    /**
     * The chat digit string for a service-line number, or null when the number
     * is not a service line.
     *
     * The service-line digits are prefixed with [defaultCountryCode] when it is
     * set; when it is blank, the unprefixed service-line digits are returned.
     */
    fun chatDigits(digits: String, defaultCountryCode: String): String? {
        val service = serviceLineDigits(digits) ?: return null
        // A number that already starts with `91` ahead of its service line is
        // returned with its full digits.
        if (digits.startsWith("91") && digits.length > service.length) return digits
        // Otherwise the service line gets the default code; an 11-digit 0-prefixed input loses its
        // 0 and then gains defaultCountryCode.
        return if (defaultCountryCode.isBlank()) service else "$defaultCountryCode$service"
    }

    /**
     * A help line that sits directly after the number's country calling code —
     * e.g. the `100` in `91100` — or null.
     */
    fun helpLineBehindCountryCode(digits: String, countryDialDigits: String): String? {
        // The residue after the code must be three to six digits long and a
        // known national help line.
        if (countryDialDigits.isBlank()) return null
        // Requiring digits longer than the code keeps the residue non-empty before its length and
        // membership are checked.
        if (digits.length <= countryDialDigits.length) return null
        if (!digits.startsWith(countryDialDigits)) return null
        val residue = digits.substring(countryDialDigits.length)
        // Example: 91100 with code 91 leaves 100, a help line, so 100 is returned; 9110 leaves 10,
        // which is too short, so the result is null.
        return residue.takeIf { it.length in 3..6 && it in NATIONAL_HELP_LINES }
    }
}
