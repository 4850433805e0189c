/*
 * A singleton of lookups between ISO country codes, dial codes and mobile country codes, built on
 * the allCountries table and the MCC map, plus libphonenumber-based reading of typed numbers and a
 * guess at the device's country. parsePhoneNumber tries a fixed series of readings and returns the
 * first one that succeeds. normalizeUserInput reuses it for input with a "+" or "00" prefix, and
 * for unprefixed runs of 10 to 15 digits, to decide whether the selected country should switch.
 * detectCountry returns a CountryCodeInfo that fits as the default region for both. The only
 * shared state is these read-only tables, so calls may come in any order.
 */
package com.example.util

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale
import java.util.TimeZone

/**
 * Every lookup scans allCountries in list order. When two entries share a code, the earlier one
 * wins, so that order is part of the behaviour.
 */
object CountryCodeHelper {

    /**
     * The result of parsePhoneNumber. For service lines, e164 holds the bare digits with no "+"
     * and dialCode is empty. In every other case dialCode starts with "+". isValid can mean only
     * "possible" for the regional readings, and for the final fallback it means only that the
     * number has 7 to 15 digits.
     */
    data class ParsedPhoneResult(
        val isValid: Boolean,
        val e164: String,
        val nationalNumber: String,
        val dialCode: String,
        val countryIso: String,
        val formattedDisplay: String
    )

    /**
     * The tag passed to every SafeLog.d call in this object.
     */
    private const val TAG = "CountryCodeHelper"

    // Country list (150+ countries)
    val allCountries = listOf(
        CountryCodeInfo("IN", "India", "🇮🇳", "+91"),
        CountryCodeInfo("US", "United States", "🇺🇸", "+1"),
        CountryCodeInfo("GB", "United Kingdom", "🇬🇧", "+44"),
        CountryCodeInfo("CA", "Canada", "🇨🇦", "+1"),
        CountryCodeInfo("AU", "Australia", "🇦🇺", "+61"),
        CountryCodeInfo("AE", "United Arab Emirates", "🇦🇪", "+971"),
        CountryCodeInfo("SG", "Singapore", "🇸🇬", "+65"),
        CountryCodeInfo("DE", "Germany", "🇩🇪", "+49"),
        CountryCodeInfo("FR", "France", "🇫🇷", "+33"),
        CountryCodeInfo("IT", "Italy", "🇮🇹", "+39"),
        CountryCodeInfo("ES", "Spain", "🇪🇸", "+34"),
        CountryCodeInfo("BR", "Brazil", "🇧🇷", "+55"),
        CountryCodeInfo("JP", "Japan", "🇯🇵", "+81"),
        CountryCodeInfo("CN", "China", "🇨🇳", "+86"),
        CountryCodeInfo("RU", "Russia", "🇷🇺", "+7"),
        CountryCodeInfo("ZA", "South Africa", "🇿🇦", "+27"),
        CountryCodeInfo("NG", "Nigeria", "🇳🇬", "+234"),
        CountryCodeInfo("KE", "Kenya", "🇰🇪", "+254"),
        CountryCodeInfo("SA", "Saudi Arabia", "🇸🇦", "+966"),
        CountryCodeInfo("QA", "Qatar", "🇶🇦", "+974"),
        CountryCodeInfo("KW", "Kuwait", "🇰🇼", "+965"),
        CountryCodeInfo("OM", "Oman", "🇴🇲", "+968"),
        CountryCodeInfo("BH", "Bahrain", "🇧🇭", "+973"),
        CountryCodeInfo("MY", "Malaysia", "🇲🇾", "+60"),
        CountryCodeInfo("ID", "Indonesia", "🇮🇩", "+62"),
        CountryCodeInfo("PH", "Philippines", "🇵🇭", "+63"),
        CountryCodeInfo("VN", "Vietnam", "🇻🇳", "+84"),
        CountryCodeInfo("TH", "Thailand", "🇹🇭", "+66"),
        CountryCodeInfo("PK", "Pakistan", "🇵🇰", "+92"),
        CountryCodeInfo("BD", "Bangladesh", "🇧🇩", "+880"),
        CountryCodeInfo("LK", "Sri Lanka", "🇱🇰", "+94"),
        CountryCodeInfo("NP", "Nepal", "🇳🇵", "+977"),
        CountryCodeInfo("AF", "Afghanistan", "🇦🇫", "+93"),
        CountryCodeInfo("AL", "Albania", "🇦🇱", "+355"),
        CountryCodeInfo("DZ", "Algeria", "🇩🇿", "+213"),
        CountryCodeInfo("AD", "Andorra", "🇦🇩", "+376"),
        CountryCodeInfo("AO", "Angola", "🇦🇴", "+244"),
        CountryCodeInfo("AR", "Argentina", "🇦🇷", "+54"),
        CountryCodeInfo("AM", "Armenia", "🇦🇲", "+374"),
        CountryCodeInfo("AT", "Austria", "🇦🇹", "+43"),
        CountryCodeInfo("AZ", "Azerbaijan", "🇦🇿", "+994"),
        CountryCodeInfo("BS", "Bahamas", "🇧🇸", "+1242"),
        CountryCodeInfo("BY", "Belarus", "🇧🇾", "+375"),
        CountryCodeInfo("BE", "Belgium", "🇧🇪", "+32"),
        CountryCodeInfo("BZ", "Belize", "🇧🇿", "+501"),
        CountryCodeInfo("BJ", "Benin", "🇧🇯", "+229"),
        CountryCodeInfo("BT", "Bhutan", "🇧🇹", "+975"),
        CountryCodeInfo("BO", "Bolivia", "🇧🇴", "+591"),
        CountryCodeInfo("BA", "Bosnia and Herzegovina", "🇧🇦", "+387"),
        CountryCodeInfo("BW", "Botswana", "🇧🇼", "+267"),
        CountryCodeInfo("BG", "Bulgaria", "🇧🇬", "+359"),
        CountryCodeInfo("BF", "Burkina Faso", "🇧🇫", "+226"),
        CountryCodeInfo("BI", "Burundi", "🇧🇮", "+257"),
        CountryCodeInfo("KH", "Cambodia", "🇰🇭", "+855"),
        CountryCodeInfo("CM", "Cameroon", "🇨🇲", "+237"),
        CountryCodeInfo("CV", "Cape Verde", "🇨🇻", "+238"),
        CountryCodeInfo("CF", "Central African Republic", "🇨🇫", "+236"),
        CountryCodeInfo("TD", "Chad", "🇹🇩", "+235"),
        CountryCodeInfo("CL", "Chile", "🇨🇱", "+56"),
        CountryCodeInfo("CO", "Colombia", "🇨🇴", "+57"),
        CountryCodeInfo("KM", "Comoros", "🇰🇲", "+269"),
        CountryCodeInfo("CG", "Congo", "🇨🇬", "+242"),
        CountryCodeInfo("CR", "Costa Rica", "🇨🇷", "+506"),
        CountryCodeInfo("HR", "Croatia", "🇭🇷", "+385"),
        CountryCodeInfo("CU", "Cuba", "🇨🇺", "+53"),
        CountryCodeInfo("CY", "Cyprus", "🇨🇾", "+357"),
        CountryCodeInfo("CZ", "Czech Republic", "🇨🇿", "+420"),
        CountryCodeInfo("DK", "Denmark", "🇩🇰", "+45"),
        CountryCodeInfo("DJ", "Djibouti", "🇩🇯", "+253"),
        CountryCodeInfo("DO", "Dominican Republic", "🇩🇴", "+1809"),
        CountryCodeInfo("EC", "Ecuador", "🇪🇨", "+593"),
        CountryCodeInfo("EG", "Egypt", "🇪🇬", "+20"),
        CountryCodeInfo("SV", "El Salvador", "🇸🇻", "+503"),
        CountryCodeInfo("EE", "Estonia", "🇪🇪", "+372"),
        CountryCodeInfo("ET", "Ethiopia", "🇪🇹", "+251"),
        CountryCodeInfo("FJ", "Fiji", "🇫🇯", "+679"),
        CountryCodeInfo("FI", "Finland", "🇫🇮", "+358"),
        CountryCodeInfo("GA", "Gabon", "🇬🇦", "+241"),
        CountryCodeInfo("GM", "Gambia", "🇬🇲", "+220"),
        CountryCodeInfo("GE", "Georgia", "🇬🇪", "+995"),
        CountryCodeInfo("GH", "Ghana", "🇬🇭", "+233"),
        CountryCodeInfo("GR", "Greece", "🇬🇷", "+30"),
        CountryCodeInfo("GT", "Guatemala", "🇬🇹", "+502"),
        CountryCodeInfo("GN", "Guinea", "🇬🇳", "+224"),
        CountryCodeInfo("GY", "Guyana", "🇬🇾", "+592"),
        CountryCodeInfo("HT", "Haiti", "🇭🇹", "+509"),
        CountryCodeInfo("HN", "Honduras", "🇭🇳", "+504"),
        CountryCodeInfo("HK", "Hong Kong", "🇭🇰", "+852"),
        CountryCodeInfo("HU", "Hungary", "🇭🇺", "+36"),
        CountryCodeInfo("IS", "Iceland", "🇮🇸", "+354"),
        CountryCodeInfo("IR", "Iran", "🇮🇷", "+98"),
        CountryCodeInfo("IQ", "Iraq", "🇮🇶", "+964"),
        CountryCodeInfo("IE", "Ireland", "🇮🇪", "+353"),
        CountryCodeInfo("IL", "Israel", "🇮🇱", "+972"),
        CountryCodeInfo("CI", "Ivory Coast", "🇨🇮", "+225"),
        CountryCodeInfo("JM", "Jamaica", "🇯🇲", "+1876"),
        CountryCodeInfo("JO", "Jordan", "🇯🇴", "+962"),
        CountryCodeInfo("KZ", "Kazakhstan", "🇰🇿", "+7"),
        CountryCodeInfo("KR", "South Korea", "🇰🇷", "+82"),
        CountryCodeInfo("LA", "Laos", "🇱🇦", "+856"),
        CountryCodeInfo("LV", "Latvia", "🇱🇻", "+371"),
        CountryCodeInfo("LB", "Lebanon", "🇱🇧", "+961"),
        CountryCodeInfo("LY", "Libya", "🇱🇾", "+218"),
        CountryCodeInfo("LI", "Liechtenstein", "🇱🇮", "+423"),
        CountryCodeInfo("LT", "Lithuania", "🇱🇹", "+370"),
        CountryCodeInfo("LU", "Luxembourg", "🇱🇺", "+352"),
        CountryCodeInfo("MO", "Macau", "🇲🇴", "+853"),
        CountryCodeInfo("MK", "North Macedonia", "🇲🇰", "+389"),
        CountryCodeInfo("MG", "Madagascar", "🇲🇬", "+261"),
        CountryCodeInfo("MW", "Malawi", "🇲🇼", "+265"),
        CountryCodeInfo("MV", "Maldives", "🇲🇻", "+960"),
        CountryCodeInfo("ML", "Mali", "🇲🇱", "+223"),
        CountryCodeInfo("MT", "Malta", "🇲🇹", "+356"),
        CountryCodeInfo("MR", "Mauritania", "🇲🇷", "+222"),
        CountryCodeInfo("MU", "Mauritius", "🇲🇺", "+230"),
        CountryCodeInfo("MX", "Mexico", "🇲🇽", "+52"),
        CountryCodeInfo("MD", "Moldova", "🇲🇩", "+373"),
        CountryCodeInfo("MC", "Monaco", "🇲🇨", "+377"),
        CountryCodeInfo("MN", "Mongolia", "🇲🇳", "+976"),
        CountryCodeInfo("ME", "Montenegro", "🇲🇪", "+382"),
        CountryCodeInfo("MA", "Morocco", "🇲🇦", "+212"),
        CountryCodeInfo("MZ", "Mozambique", "🇲🇿", "+258"),
        CountryCodeInfo("MM", "Myanmar", "🇲🇲", "+95"),
        CountryCodeInfo("NA", "Namibia", "🇳🇦", "+264"),
        CountryCodeInfo("NL", "Netherlands", "🇳🇱", "+31"),
        CountryCodeInfo("NZ", "New Zealand", "🇳🇿", "+64"),
        CountryCodeInfo("NI", "Nicaragua", "🇳🇮", "+505"),
        CountryCodeInfo("NE", "Niger", "🇳🇪", "+227"),
        CountryCodeInfo("NO", "Norway", "🇳🇴", "+47"),
        CountryCodeInfo("PA", "Panama", "🇵🇦", "+507"),
        CountryCodeInfo("PY", "Paraguay", "🇵🇾", "+595"),
        CountryCodeInfo("PE", "Peru", "🇵🇪", "+51"),
        CountryCodeInfo("PL", "Poland", "🇵🇱", "+48"),
        CountryCodeInfo("PT", "Portugal", "🇵🇹", "+351"),
        CountryCodeInfo("RO", "Romania", "🇷🇴", "+40"),
        CountryCodeInfo("RW", "Rwanda", "🇷🇼", "+250"),
        CountryCodeInfo("SN", "Senegal", "🇸🇳", "+221"),
        CountryCodeInfo("RS", "Serbia", "🇷🇸", "+381"),
        CountryCodeInfo("SK", "Slovakia", "🇸🇰", "+421"),
        CountryCodeInfo("SI", "Slovenia", "🇸🇮", "+386"),
        CountryCodeInfo("SD", "Sudan", "🇸🇩", "+249"),
        CountryCodeInfo("SE", "Sweden", "🇸🇪", "+46"),
        CountryCodeInfo("CH", "Switzerland", "🇨🇭", "+41"),
        CountryCodeInfo("SY", "Syria", "🇸🇾", "+963"),
        CountryCodeInfo("TW", "Taiwan", "🇹🇼", "+886"),
        CountryCodeInfo("TJ", "Tajikistan", "🇹🇯", "+992"),
        CountryCodeInfo("TZ", "Tanzania", "🇹🇿", "+255"),
        CountryCodeInfo("TN", "Tunisia", "🇹🇳", "+216"),
        CountryCodeInfo("TR", "Turkey", "🇹🇷", "+90"),
        CountryCodeInfo("TM", "Turkmenistan", "🇹🇲", "+993"),
        CountryCodeInfo("UG", "Uganda", "🇺🇬", "+256"),
        CountryCodeInfo("UA", "Ukraine", "🇺🇦", "+380"),
        CountryCodeInfo("UY", "Uruguay", "🇺🇾", "+598"),
        CountryCodeInfo("UZ", "Uzbekistan", "🇺🇿", "+998"),
        CountryCodeInfo("VE", "Venezuela", "🇻🇪", "+58"),
        CountryCodeInfo("YE", "Yemen", "🇾🇪", "+967"),
        CountryCodeInfo("ZM", "Zambia", "🇿🇲", "+260"),
        CountryCodeInfo("ZW", "Zimbabwe", "🇿🇼", "+263")
    )

    // MCC (Mobile Country Code) to ISO country code mapping
    private val MCC_TO_ISO = mapOf(
        "404" to "IN", "405" to "IN", "406" to "IN",
        "310" to "US", "311" to "US", "312" to "US", "313" to "US", "314" to "US", "315" to "US", "316" to "US",
        "302" to "CA",
        "234" to "GB", "235" to "GB",
        "505" to "AU",
        "424" to "AE",
        "420" to "SA",
        "427" to "QA",
        "419" to "KW",
        "426" to "BH",
        "422" to "OM",
        "525" to "SG",
        "502" to "MY",
        "262" to "DE",
        "208" to "FR",
        "222" to "IT",
        "214" to "ES",
        "724" to "BR",
        "440" to "JP", "441" to "JP",
        "460" to "CN", "461" to "CN",
        "250" to "RU",
        "655" to "ZA",
        "621" to "NG",
        "639" to "KE",
        "510" to "ID",
        "515" to "PH",
        "520" to "TH",
        "452" to "VN",
        "410" to "PK",
        "470" to "BD",
        "413" to "LK",
        "429" to "NP",
        "602" to "EG",
        "334" to "MX"
    )

    /**
     * Returns null when no entry matches. Because the list is scanned in order, "+1" returns the
     * US entry rather than CA, and "+7" returns RU rather than KZ.
     */
    fun findCountryByDialCode(dialCode: String): CountryCodeInfo? {
        // Adds the "+" if it is missing, so "91" and "+91" both find India. The comparison is
        // exact otherwise: spaces or an empty input ("+") match nothing.
        val cleanCode = if (dialCode.startsWith("+")) dialCode else "+$dialCode"
        return allCountries.firstOrNull { it.dialCode == cleanCode }
    }

    /**
     * Case-insensitive, so the lower-case ISO strings from telephony APIs, such as "in", still
     * match the upper-case table codes.
     */
    fun findCountryByIso(isoCode: String): CountryCodeInfo? {
        return allCountries.firstOrNull { it.code.equals(isoCode, ignoreCase = true) }
    }

    /**
     * Chains two tables: MCC to ISO through MCC_TO_ISO, then ISO to an entry through
     * findCountryByIso. An MCC missing from the map gives null.
     */
    fun findCountryByMcc(mcc: String): CountryCodeInfo? {
        // Only the first three characters are used, so a full operator string such as "40445"
        // resolves through "404" to IN.
        val isoCode = MCC_TO_ISO[mcc.trim().take(3)] ?: return null
        return findCountryByIso(isoCode)
    }

    // National help line numbers.
    private val NATIONAL_HELP_LINES = DialerNumberRules.NATIONAL_HELP_LINES

    // Prefixes that mark a national service line.
    private val TOLL_FREE_SERIES = DialerNumberRules.SERVICE_SERIES

    /** Whether [number] looks like a national service line rather than a subscriber. */
    fun isNationalServiceLine(number: String): Boolean {
        // Formatting is ignored, so "1-800 123" is tested as "1800123".
        val digits = number.filter { it.isDigit() }
        // Input with no digits at all, such as "+" or "-", is never a service line.
        if (digits.isBlank()) return false
        if (digits in NATIONAL_HELP_LINES) return true
        // Any number that starts with one of the service prefixes counts, whatever its length.
        if (TOLL_FREE_SERIES.any { digits.startsWith(it) }) return true
        // Any short digit run is treated as a service line
        return digits.length in 3..6
    }

    /**
     * Builds the service-line result. The digits stand in for e164, nationalNumber and the display
     * text alike, and dialCode stays empty, so no country code is ever attached to a service line.
     */
    private fun isValidLocalNumber(digits: String, iso: String): Boolean = try {
        val util = PhoneNumberUtil.getInstance()
        util.isValidNumber(util.parse(digits, iso))
    } catch (e: Throwable) {
        false
    }

    private fun nationalServiceLineResult(digits: String, isoToUse: String): ParsedPhoneResult =
        ParsedPhoneResult(
            isValid = true,
            e164 = digits,
            nationalNumber = digits,
            dialCode = "",
            countryIso = isoToUse,
            formattedDisplay = digits
        )

    /**
     * Each step below returns as soon as it succeeds, in this order: help line behind a country
     * code, explicit international form, the default region's dial code without its "+", the local
     * form, service line, digits read as international, a scan of every dial code, the 10-digit
     * India rule, and finally a plain join of the dial code and the digits. Moving a step changes
     * which reading wins for the same input.
     */
    fun parsePhoneNumber(rawNumber: String, defaultIso: String = "IN"): ParsedPhoneResult {
        val trimmed = rawNumber.trim()
        val digitsOnly = trimmed.filter { it.isDigit() }
        val phoneUtil = PhoneNumberUtil.getInstance()

        // Figure out what region code we should try first
        val isoToUse = if (defaultIso.isNotBlank()) defaultIso.uppercase() else "IN"
        // When defaultIso is not in allCountries, this is null and dialCodeDigits becomes empty,
        // which skips step 1 below.
        val countryInfo = findCountryByIso(isoToUse)
        // Only the digits of the dial code are kept. For example, "+971" becomes "971", ready for
        // startsWith checks against digitsOnly.
        val dialCodeDigits = countryInfo?.dialCode?.filter { it.isDigit() } ?: ""

        // A help line dialled behind a country code is returned as a service line.
        if (trimmed.startsWith("+") || trimmed.startsWith("00")) {
            // Only input with a "+" or "00" prefix reaches this check, and it gets both the bare
            // digits and the current country's dial digits.
            val helpLine = DialerNumberRules.helpLineBehindCountryCode(digitsOnly, dialCodeDigits)
            if (helpLine != null) {
                return nationalServiceLineResult(helpLine, isoToUse)
            }
        }

        // Try standard parsing if it looks international
        try {
            // A "00" prefix is rewritten to "+", so "00971501234567" becomes "+971501234567".
            // Input with neither prefix gives null and skips this block.
            val intlNumber = if (trimmed.startsWith("+")) trimmed else if (trimmed.startsWith("00")) "+" + trimmed.substring(2) else null
            if (intlNumber != null) {
                // With a null region, libphonenumber reads the country code from the leading "+"
                // itself.
                val parsed = phoneUtil.parse(intlNumber, null)
                if (parsed != null) {
                    // Even an invalid number is returned from this block. For "+" or "00" input,
                    // the later steps run only when parse throws.
                    val isValid = phoneUtil.isValidNumber(parsed)
                    val e164 = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                    val national = phoneUtil.getNationalSignificantNumber(parsed)
                    val dialCode = "+${parsed.countryCode}"
                    // When the library names no region, the requested ISO is used instead.
                    val iso = phoneUtil.getRegionCodeForNumber(parsed) ?: isoToUse
                    val display = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    return ParsedPhoneResult(
                        isValid = isValid,
                        e164 = e164,
                        nationalNumber = national,
                        dialCode = dialCode,
                        countryIso = iso,
                        formattedDisplay = display
                    )
                }
            }
        } catch (e: Throwable) {
            // A parse failure is logged and not rethrown, so control falls through to the regional
            // readings.
            SafeLog.d(TAG, "This way of reading the number did not answer", e)
        }

        // Handle local/national format or short-form numbers
        // 1. Check if digitsOnly begins with current dial code (handles "919876543210" without plus)
        if (dialCodeDigits.isNotBlank() && digitsOnly.startsWith(dialCodeDigits) && digitsOnly.length >= dialCodeDigits.length + 6
            && !isValidLocalNumber(digitsOnly, isoToUse)) {
            // For "9109876543210" with IN, the dial code "91" is cut off and the leading zero is
            // trimmed, leaving "9876543210". The length check above requires at least six digits
            // after the dial code.
            val remainder = digitsOnly.substring(dialCodeDigits.length).trimStart('0')
            try {
                val parsed = phoneUtil.parse(remainder, isoToUse)
                // Accepts numbers that are only possible, for example the right length for the
                // region, not just fully valid ones.
                if (parsed != null && (phoneUtil.isValidNumber(parsed) || phoneUtil.isPossibleNumber(parsed))) {
                    val e164 = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                    val national = phoneUtil.getNationalSignificantNumber(parsed)
                    val dialCode = "+${parsed.countryCode}"
                    val iso = phoneUtil.getRegionCodeForNumber(parsed) ?: isoToUse
                    val display = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    // The returned flag repeats the acceptance test, so it is always true here.
                    val isValidPossible = phoneUtil.isValidNumber(parsed) || phoneUtil.isPossibleNumber(parsed)
                    return ParsedPhoneResult(isValidPossible, e164, national, dialCode, iso, display)
                }
            } catch (e: Throwable) {
                SafeLog.d(TAG, "This way of reading the number did not answer", e)
            }
        }

        // 2. Parse using current region with local number
        // Strip any leading zeros (local format)
        val stripZero = if (digitsOnly.startsWith("0")) digitsOnly.trimStart('0') else digitsOnly
        try {
            // Parses the zero-stripped digits as a national number of isoToUse. For example,
            // "09876543210" is tried as "9876543210" in the requested region.
            val parsedLocal = phoneUtil.parse(stripZero, isoToUse)
            if (parsedLocal != null && (phoneUtil.isValidNumber(parsedLocal) || phoneUtil.isPossibleNumber(parsedLocal))) {
                val e164 = phoneUtil.format(parsedLocal, PhoneNumberUtil.PhoneNumberFormat.E164)
                val national = phoneUtil.getNationalSignificantNumber(parsedLocal)
                val dialCode = "+${parsedLocal.countryCode}"
                val iso = phoneUtil.getRegionCodeForNumber(parsedLocal) ?: isoToUse
                val display = phoneUtil.format(parsedLocal, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                val isValidPossible = phoneUtil.isValidNumber(parsedLocal) || phoneUtil.isPossibleNumber(parsedLocal)
                return ParsedPhoneResult(isValidPossible, e164, national, dialCode, iso, display)
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "This way of reading the number did not answer", e)
        }

        // 2a. Service lines are returned as they are.
        if (isNationalServiceLine(digitsOnly)) {
            // Reached only when the local reading failed or was neither valid nor possible. This
            // lets a possible short local number win over the service-line result.
            return nationalServiceLineResult(digitsOnly, isoToUse)
        }

        // 2b. Try prepending "+" to parse as a full E164 international number (handles "971501234567" -> +971501234567)
        if (digitsOnly.length in 10..15 && !trimmed.startsWith("+")) {
            try {
                // Only runs for 10 to 15 digits without a leading "+". Unlike the regional steps,
                // it demands isValidNumber, and it reports isValid as true.
                val intlNumber = "+$digitsOnly"
                val parsed = phoneUtil.parse(intlNumber, null)
                if (parsed != null && phoneUtil.isValidNumber(parsed)) {
                    val e164 = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                    val national = phoneUtil.getNationalSignificantNumber(parsed)
                    val dialCode = "+${parsed.countryCode}"
                    val iso = phoneUtil.getRegionCodeForNumber(parsed) ?: isoToUse
                    val display = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    return ParsedPhoneResult(true, e164, national, dialCode, iso, display)
                }
            } catch (e: Throwable) {
                SafeLog.d(TAG, "This way of reading the number did not answer", e)
            }

            // 2c. Scan all country codes (e.g., "971" for UAE, "91" for India) if prepending fails
            for (country in allCountries) {
                // The scan below goes through allCountries in list order. Because IN and US come
                // first, digits starting with "91" or "1" are tried as India or North America
                // before any longer code that shares those first digits.
                val cDialDigits = country.dialCode.filter { it.isDigit() }
                if (digitsOnly.startsWith(cDialDigits)) {
                    // Zeros right after the dial code are dropped, matching the trunk-zero
                    // handling in step 1.
                    val remainder = digitsOnly.substring(cDialDigits.length).trimStart('0')
                    // Dial-code matches that leave fewer than 6 or more than 12 digits are skipped
                    // without parsing.
                    if (remainder.length in 6..12) {
                        try {
                            // For "971501234567", the AE entry gives "+971" followed by
                            // "501234567", which has nine digits and so falls inside the window.
                            val reconstructed = "+$cDialDigits$remainder"
                            val parsed = phoneUtil.parse(reconstructed, null)
                            if (parsed != null && phoneUtil.isValidNumber(parsed)) {
                                val e164 = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                                val national = phoneUtil.getNationalSignificantNumber(parsed)
                                val dialCode = "+${parsed.countryCode}"
                                // When the library gives no region, the scanned country is used
                                // here rather than the requested one.
                                val iso = phoneUtil.getRegionCodeForNumber(parsed) ?: country.code
                                val display = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                                return ParsedPhoneResult(true, e164, national, dialCode, iso, display)
                            }
                        } catch (e: Throwable) {
                            SafeLog.d(TAG, "This way of reading the number did not answer", e)
                        }
                    }
                }
            }
        }

        // 3. Fallback: a 10-digit number starting with 6-9 is read as an Indian mobile
        if (stripZero.length == 10 && stripZero.first() in listOf('6', '7', '8', '9')) {
            // Applies whatever defaultIso is. For example, "09876543210" strips to "9876543210"
            // and becomes "+919876543210", shown as "+91 9876543210".
            return ParsedPhoneResult(
                isValid = true,
                e164 = "+91" + stripZero,
                nationalNumber = stripZero,
                dialCode = "+91",
                countryIso = "IN",
                formattedDisplay = "+91 $stripZero"
            )
        }

        // Return basic fallback for whatever they typed
        val fallbackIso = findCountryByIso(isoToUse) ?: findCountryByIso("IN") ?: allCountries[0]
        // Falls back to India and then to the first list entry when isoToUse is unknown, so there
        // is always a country to build from.
        val extractedNational = extractNationalNumber(trimmed, fallbackIso)
        // The dial code and digits are joined without any check. With IN and input "12 34 56 78",
        // this gives "+9112345678".
        val e164Fallback = "${fallbackIso.dialCode}$extractedNational"
        // isValid depends only on the length of digitsOnly, so 7 to 15 digits count as valid even
        // though no parse succeeded.
        return ParsedPhoneResult(
            isValid = digitsOnly.length in 7..15,
            e164 = e164Fallback,
            nationalNumber = extractedNational,
            dialCode = fallbackIso.dialCode,
            countryIso = fallbackIso.code,
            formattedDisplay = e164Fallback
        )
    }

    /**
     * Returns the country the selector should show and the national digits to keep in the field.
     * The country only changes for "+"/"00" input or for an unprefixed 10 to 15 digit run that
     * validates as another country.
     */
    fun normalizeUserInput(input: String, currentCountry: CountryCodeInfo): Pair<CountryCodeInfo, String> {
        val trimmed = input.trim()
        // Blank input keeps the current country and clears the number.
        if (trimmed.isBlank()) return Pair(currentCountry, "")

        // If input starts with "+" or "00" (like +91..., +1..., 00971...),
        // parse it to check if we need to change the country
        if (trimmed.startsWith("+") || trimmed.startsWith("00")) {
            // Delegates the full parse, which includes the help-line check and the later
            // fallbacks, using the current country as the default region.
            val result = parsePhoneNumber(trimmed, currentCountry.code)
            // The ISO match is tried first. The dial-code match covers ISOs missing from the
            // table. For service-line results the ISO is the current one, since their dialCode is
            // empty.
            val detectedCountry = findCountryByIso(result.countryIso) ?: findCountryByDialCode(result.dialCode)
            return Pair(detectedCountry ?: currentCountry, result.nationalNumber)
        }

        // When the digits start with the selected country's dial code and are not
        // already a valid local number, strip that prefix and keep the rest as the number.
        val digitsOnlyInput = trimmed.filter { it.isDigit() }
        // Input made only of symbols, such as "()-", is treated as empty.
        if (digitsOnlyInput.isBlank()) return Pair(currentCountry, "")

        // The same prefix rule as step 1 of parsePhoneNumber. For example, with India selected,
        // "919876543210" has at least 2 + 6 digits, so it returns "9876543210" and India stays
        // selected.
        val currentDialDigits = currentCountry.dialCode.filter { it.isDigit() }
        if (currentDialDigits.isNotBlank()
            && digitsOnlyInput.startsWith(currentDialDigits)
            && digitsOnlyInput.length >= currentDialDigits.length + 6
            && !isValidLocalNumber(digitsOnlyInput, currentCountry.code)
        ) {
            val stripped = digitsOnlyInput.substring(currentDialDigits.length).trimStart('0')
            return Pair(currentCountry, stripped)
        }

        // Strip any prefix zeroes and try the number in the CURRENT country
        val stripZero = if (digitsOnlyInput.startsWith("0")) digitsOnlyInput.trimStart('0') else digitsOnlyInput
        val phoneUtil = PhoneNumberUtil.getInstance()
        try {
            // Parsed in the current region. A result that is merely possible is enough to keep the
            // current country.
            val parsed = phoneUtil.parse(stripZero, currentCountry.code)
            if (parsed != null && (phoneUtil.isValidNumber(parsed) || phoneUtil.isPossibleNumber(parsed))) {
                // Returns the library's national significant number, not the raw digits, so
                // formatting and trunk zeros are already dropped.
                val national = phoneUtil.getNationalSignificantNumber(parsed)
                return Pair(currentCountry, national)
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "This way of reading the number did not answer", e)
        }

        // Checked after the regional parse, so the service-line rule only applies when that parse
        // fails or gives an impossible number.
        if (isNationalServiceLine(digitsOnlyInput)) {
            return Pair(currentCountry, digitsOnlyInput)
        }

        // Detect international numbers typed WITHOUT the + prefix, so the
        // country selector follows the number's own country.
        if (digitsOnlyInput.length in 10..15 && !digitsOnlyInput.startsWith("0")) {
            // The added "+" sends this call down the international path of parsePhoneNumber, which
            // returns the library's validity verdict.
            val asInternational = parsePhoneNumber("+$digitsOnlyInput", currentCountry.code)
            if (asInternational.isValid) {
                val detected = findCountryByIso(asInternational.countryIso)
                    ?: findCountryByDialCode(asInternational.dialCode)
                // The result is used only when it points to a different country. A match with the
                // current country falls through to the zero-stripped digits.
                if (detected != null && detected.code != currentCountry.code) {
                    return Pair(detected, asInternational.nationalNumber)
                }
            }
        }

        // Default fall-back
        return Pair(currentCountry, stripZero)
    }

    /**
     * Tries sources from most to least direct: preferredIso, SIM ISO, network ISO, SIM MCC,
     * network MCC, each active subscription, time zone, locale, and finally India. Each source has
     * its own try, so a throw from one, such as a missing telephony permission, only skips that
     * source. A value that is not in allCountries also moves on to the next source.
     */
    fun detectCountry(context: Context, preferredIso: String? = null): CountryCodeInfo {
        // 1. Highest priority: preferredIso if it is a known country code
        if (!preferredIso.isNullOrBlank()) {
            // An unknown preferredIso is ignored instead of being returned as is.
            val preferred = findCountryByIso(preferredIso)
            if (preferred != null) return preferred
        }

        // 2. SIM & Network telephony detection
        val telephonyManager = try {
            // When there is no telephony service, or the cast fails, this is null. The telephony
            // reads below then yield null and are skipped, and the subscription check still runs.
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
            null
        }

        try {
            // Android reports lower-case codes such as "in". The case-insensitive lookup accepts
            // them.
            val simCountryIso = telephonyManager?.simCountryIso
            if (!simCountryIso.isNullOrBlank()) {
                findCountryByIso(simCountryIso)?.let { return it }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        try {
            val networkCountryIso = telephonyManager?.networkCountryIso
            if (!networkCountryIso.isNullOrBlank()) {
                findCountryByIso(networkCountryIso)?.let { return it }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        try {
            // The operator string starts with the MCC. For example, "40445" gives "404", which
            // maps to IN.
            val simOperator = telephonyManager?.simOperator
            if (!simOperator.isNullOrBlank() && simOperator.length >= 3) {
                val mcc = simOperator.take(3)
                findCountryByMcc(mcc)?.let { return it }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        try {
            val networkOperator = telephonyManager?.networkOperator
            if (!networkOperator.isNullOrBlank() && networkOperator.length >= 3) {
                val mcc = networkOperator.take(3)
                findCountryByMcc(mcc)?.let { return it }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        try {
            val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            if (subManager != null) {
                // Each subscription is checked by MCC first and then by ISO, and the first one
                // that resolves wins.
                val activeSubscriptions = subManager.activeSubscriptionInfoList
                if (!activeSubscriptions.isNullOrEmpty()) {
                    for (sub in activeSubscriptions) {
                        // From Android Q the MCC is read as a string. Older versions give an int,
                        // which is converted below.
                        val mccStr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            sub.mccString
                        } else {
                            // Zero or negative values are treated as no MCC at all.
                            sub.mcc.takeIf { it > 0 }?.toString()
                        }
                        if (!mccStr.isNullOrBlank()) {
                            findCountryByMcc(mccStr)?.let { return it }
                        }
                        // Used when the MCC is missing or not in MCC_TO_ISO.
                        val isoStr = sub.countryIso
                        if (!isoStr.isNullOrBlank()) {
                            findCountryByIso(isoStr)?.let { return it }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        // 3. Timezone ID detection
        try {
            // Uses only the default time zone ID, for example "Asia/Kolkata" or the older
            // "Asia/Calcutta", both of which map to IN.
            val tzId = TimeZone.getDefault().id
            // Substring tests, with the first match winning. Zones not listed give null, and
            // detection falls through to the locale.
            val isoByTz = when {
                tzId.contains("Kolkata", ignoreCase = true) || tzId.contains("Calcutta", ignoreCase = true) -> "IN"
                tzId.contains("Dubai", ignoreCase = true) -> "AE"
                tzId.contains("Singapore", ignoreCase = true) -> "SG"
                tzId.contains("Riyadh", ignoreCase = true) -> "SA"
                tzId.contains("London", ignoreCase = true) -> "GB"
                tzId.contains("Paris", ignoreCase = true) -> "FR"
                tzId.contains("Berlin", ignoreCase = true) -> "DE"
                tzId.contains("Tokyo", ignoreCase = true) -> "JP"
                tzId.contains("Sydney", ignoreCase = true) || tzId.contains("Melbourne", ignoreCase = true) -> "AU"
                tzId.contains("Toronto", ignoreCase = true) || tzId.contains("Vancouver", ignoreCase = true) -> "CA"
                tzId.contains("Karachi", ignoreCase = true) -> "PK"
                tzId.contains("Dhaka", ignoreCase = true) -> "BD"
                tzId.contains("Colombo", ignoreCase = true) -> "LK"
                tzId.contains("Kathmandu", ignoreCase = true) -> "NP"
                tzId.contains("Kuala_Lumpur", ignoreCase = true) -> "MY"
                tzId.contains("Jakarta", ignoreCase = true) -> "ID"
                tzId.contains("Manila", ignoreCase = true) -> "PH"
                tzId.contains("Bangkok", ignoreCase = true) -> "TH"
                tzId.contains("Cairo", ignoreCase = true) -> "EG"
                tzId.contains("Johannesburg", ignoreCase = true) -> "ZA"
                tzId.contains("Lagos", ignoreCase = true) -> "NG"
                tzId.contains("Nairobi", ignoreCase = true) -> "KE"
                tzId.contains("Sao_Paulo", ignoreCase = true) -> "BR"
                tzId.contains("Mexico_City", ignoreCase = true) -> "MX"
                else -> null
            }
            if (!isoByTz.isNullOrBlank()) {
                findCountryByIso(isoByTz)?.let { return it }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        // 4. Default locale
        try {
            // The locale country can be an empty string, which the blank check skips.
            val localeIso = Locale.getDefault().country
            if (!localeIso.isNullOrBlank()) {
                findCountryByIso(localeIso)?.let { return it }
            }
        } catch (e: Throwable) {
            SafeLog.d(TAG, "The phone did not answer this question about the country", e)
        }

        // Returns the India entry, and the first list entry only when India is missing from
        // allCountries.
        return findCountryByIso("IN") ?: allCountries[0]
    }

    /**
     * Strips the country's dial code and then leading zeros from the digits of fullNumber, without
     * any library parsing. parsePhoneNumber uses it for its final fallback.
     */
    fun extractNationalNumber(fullNumber: String, country: CountryCodeInfo): String {
        // For "+91 09876543210" with India, the digits are "9109876543210".
        var num = fullNumber.filter { it.isDigit() }
        val dialNum = country.dialCode.filter { it.isDigit() }

        // Remove country code at the front of full number
        if (dialNum.isNotBlank() && num.startsWith(dialNum) && num.length > dialNum.length) {
            // The length test keeps an input made of nothing but the dial code. For example, "91"
            // with India stays "91" instead of becoming empty. Continuing the example above, this
            // step leaves "09876543210".
            num = num.substring(dialNum.length)
        }

        // Strip leading zeros while more than five digits remain
        while (num.startsWith("0") && num.length > 5) {
            // Zeros are dropped only while more than five digits remain. For example,
            // "09876543210" becomes "9876543210", and "000123" becomes "00123" and then stops.
            num = num.substring(1)
        }
        // Always digits only. The result can be empty when fullNumber has no digits.
        return num
    }
}
