/*
 * Turns free-form phone text into match keys, display strings, dial and chat digits, and profile
 * lookup keys, with India as the home country throughout. normalize, canonicalKey, getVariations
 * and a libphonenumber lookup each keep results in their own byte-budgeted LRU cache, keyed by the
 * input text. normalize tries a chain of steps: sender IDs, service numbers, ten-digit mobiles,
 * then libphonenumber. It then keeps the result only if it is a prefix-stripped reading of the
 * written digits. isSameNumber, getVariations, resolveFromMap and formatDisplay all build on
 * normalize, so clearNormalizeCache resets every derived answer at once.
 */
package com.example.util

import com.example.data.model.ContactKeyRules
import com.example.ui.screens.PlayReviewAccount
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.ArrayList
import java.util.HashSet
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * World-book phone helper (libphonenumber).
 *
 * Source of truth: libphonenumber (global E.164 standard).
 * Fallback: our own digits-only rules if libphonenumber can't open the number.
 */
object PhoneNumberNormalizer {

    /**
     * Byte budgets for the four caches; each entry is charged by its weigher function below, not
     * counted as one item.
     */
    private const val NORMALIZE_CACHE_BYTES = 2L * 1024L * 1024L
    private const val VARIATIONS_CACHE_BYTES = 4L * 1024L * 1024L
    private const val CANONICAL_KEY_CACHE_BYTES = 1L * 1024L * 1024L
    private const val WORLD_BOOK_CACHE_BYTES = 1L * 1024L * 1024L

    /**
     * Unlike NON_DIGIT_REGEX, this keeps '+' characters wherever they appear, so a value cleaned
     * with it may still carry a plus.
     */
    private val NON_DIGIT_PLUS_REGEX = Regex("[^0-9+]")
    private val NON_DIGIT_REGEX = Regex("[^0-9]")
    private val MULTI_DASH_REGEX = Regex("-{2,}")
    private val SANITIZE_SENDER_REGEX = Regex("[^a-zA-Z0-9-]")
    /**
     * Matches an optional bracket or parenthesis around the tag at the very start, then an
     * optional colon, hyphen, en dash or em dash, ignoring case. The two patterns below follow the
     * same shape.
     */
    private val CNAP_PREFIX_REGEX = Regex("^\\s*\\[?\\(?CNAP\\)?\\]?\\s*[:\\-\\u2013\\u2014]?\\s*", RegexOption.IGNORE_CASE)
    private val CNAM_PREFIX_REGEX = Regex("^\\s*\\[?\\(?CNAM\\)?\\]?\\s*[:\\-\\u2013\\u2014]?\\s*", RegexOption.IGNORE_CASE)
    private val CLOUD_ID_PREFIX_REGEX = Regex("^\\s*\\[?\\(?Cloud\\s*ID\\)?\\]?\\s*[:\\-\\u2013\\u2014]?\\s*", RegexOption.IGNORE_CASE)

    /**
     * The keys are the raw, untrimmed inputs, so " 98123" and "98123" take separate entries.
     */
    private val normalizeCache = ByteBoundedLruCache<String, String>(
        NORMALIZE_CACHE_BYTES,
        ::weighNormalizeEntry
    )
    private val variationsCache = ByteBoundedLruCache<String, List<String>>(
        VARIATIONS_CACHE_BYTES,
        ::weighVariationsEntry
    )
    private val canonicalKeyCache = ByteBoundedLruCache<String, String>(
        CANONICAL_KEY_CACHE_BYTES,
        ::weighCanonicalKeyEntry
    )
    private val worldBookCache = ByteBoundedLruCache<String, String>(
        WORLD_BOOK_CACHE_BYTES,
        ::weighWorldBookEntry
    )

    /**
     * Rough heap estimate of two bytes per char plus 16 bytes of overhead; a 5-char string weighs
     * 26 and null weighs 0.
     */
    private fun textBytesOf(text: String?): Long {
        if (text == null) return 0L
        return text.length.toLong() * 2L + 16L
    }

    /**
     * A 10-char key with a 10-char value weighs 36 + 36 + 48 = 120.
     */
    private fun weighNormalizeEntry(key: String, value: String): Long {
        return textBytesOf(key) + textBytesOf(value) + 48L
    }

    /**
     * List strings are charged a flat 64 each rather than by length; a 13-char key with five
     * variations weighs 42 + 320 + 64 = 426.
     */
    private fun weighVariationsEntry(key: String, value: List<String>): Long {
        return textBytesOf(key) + value.size.toLong() * 64L + 64L
    }

    private fun weighCanonicalKeyEntry(key: String, value: String): Long {
        return textBytesOf(key) + textBytesOf(value) + 48L
    }

    private fun weighWorldBookEntry(key: String, value: String): Long {
        return textBytesOf(key) + textBytesOf(value) + 48L
    }

    /**
     * Clears all four caches together, because normalize results feed variations and variations
     * are never recomputed on their own.
     */
    fun clearNormalizeCache() {
        normalizeCache.evictAll()
        variationsCache.evictAll()
        canonicalKeyCache.evictAll()
        worldBookCache.evictAll()
    }

    /**
     * Getters, so each access reads the current DialerNumberRules value instead of a copy taken at
     * object init.
     */
    private val NATIONAL_HELP_LINES get() = DialerNumberRules.NATIONAL_HELP_LINES
    private val CUSTOMER_SERVICE_SERIES get() = DialerNumberRules.CUSTOMER_SERVICE_SERIES
    private val LOCAL_RATE_SERIES get() = DialerNumberRules.LOCAL_RATE_SERIES

    // ── Special Numbers Helper ──
    fun isSpecialOrTollFree(phone: String): Boolean = DialerNumberRules.isSpecialOrTollFree(phone)

    /**
     * Works on digits alone, so "1-12" also reads as 112. Exact short codes are tested before the
     * series checks, and the generic service test comes last. An exact match therefore always wins
     * its own label.
     */
    fun getSpecialServiceLabel(phone: String): String? {
        val digits = phone.filter { it.isDigit() }
        return when {
            digits == "112" -> "National Emergency Helpline"
            digits == "100" -> "Police Emergency"
            digits == "101" -> "Fire Emergency"
            digits == "102" || digits == "108" -> "Ambulance / Medical Emergency"
            digits == "1930" -> "National Cyber Fraud Helpline"
            digits == "139" -> "Indian Railways Enquiry (IRCTC)"
            digits == "1098" -> "Child Helpline"
            digits == "1090" || digits == "1091" -> "Women Helpline"
            isServiceSeries(digits, CUSTOMER_SERVICE_SERIES) -> "Toll-Free Customer Service"
            isServiceSeries(digits, LOCAL_RATE_SERIES) -> "National Local-Rate Service"
            isSpecialOrTollFree(phone) -> "Verified Service Number"
            else -> null
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 1) normalize()
    // ─────────────────────────────────────────────────────────────────────
    fun normalize(phone: String): String {
        // Blank input returns "" without touching or filling the cache.
        if (phone.isBlank()) return ""
        normalizeCache.get(phone)?.let { return it }

        val digitsOnly = phone.filter { it.isDigit() }
        val canonical = ContactKeyRules.canonicalKey(digitsOnly)

        // Each step's result is worked out and vetted first, and only the vetted value is cached.
        val worked = workedOutNumber(phone, digitsOnly, canonical)
        val result = theSamePerson(worked, canonical, digitsOnly)

        normalizeCache.put(phone, result)
        return result
    }

    // Works out the normalized number for [phone].
    private fun workedOutNumber(phone: String, digitsOnly: String, key: String): String {
        // No digits at all is treated as a text sender ID. Runs of two or more dashes are dropped
        // whole, then anything other than letters, digits and dashes is dropped. For example
        // "AX--BANK!" gives "AXBANK".
        if (digitsOnly.isBlank()) {
            return phone.replace(MULTI_DASH_REGEX, "")
                .replace(SANITIZE_SENDER_REGEX, "")
                .trim()
        }

        if (isSpecialOrTollFree(phone)) {
            return unwrapServiceSeries(digitsOnly)
        }

        // A ten-digit key starting 6–9 is taken as an Indian mobile and returned without asking
        // libphonenumber.
        if (key.length == 10 && key[0] in '6'..'9') return key

        if (readsAsItself(phone, digitsOnly, key)) return key

        val fromBook = worldBookAnswer(key)
        if (fromBook.isNotEmpty()) return fromBook

        // libphonenumber found no valid number, which gives "", so the key is used as is.
        return key
    }

    /**
     * True when the key is exactly the written digits and nothing hints at a prefix. That means no
     * leading 0 and no "00" text. Then either there is no '+' and at most ten digits, or the
     * digits don't start with 91.
     */
    private fun readsAsItself(phone: String, digitsOnly: String, key: String): Boolean {
        if (key != digitsOnly) return false
        if (digitsOnly.startsWith("0")) return false
        if (phone.startsWith("00")) return false
        if (!phone.startsWith("+") && digitsOnly.length <= 10) return true
        return !digitsOnly.startsWith("91")
    }

    /**
     * Empty answers are cached too, so a number libphonenumber rejects is not parsed again until
     * the cache is cleared.
     */
    private fun worldBookAnswer(key: String): String {
        worldBookCache.get(key)?.let { return it }
        val result = askTheWorldBook(key)
        worldBookCache.put(key, result)
        return result
    }

    /**
     * Ask libphonenumber for the national version of [key] (foreign numbers keep
     * their country code in front). If anything throws, fall back to our own
     * digit rules.
     */
    private fun askTheWorldBook(key: String): String {
        // The parse mode is chosen from the key's shape. A "00" prefix becomes '+'. More than ten
        // digits with no leading 0 is read as already carrying a country code. Anything else is
        // parsed as Indian national.
        return try {
            val lib = PhoneNumberUtil.getInstance()
            val parsed = when {
                key.startsWith("00")             -> lib.parse("+${key.substring(2)}", null)
                key.length > 10 && !key.startsWith("0") -> lib.parse("+$key", null)
                else                             -> lib.parse(key, "IN")
            }
            if (parsed != null && lib.isValidNumber(parsed)) {
                var nsn = lib.getNationalSignificantNumber(parsed)
                // Indian numbers come back as the bare national significant number. Others keep
                // their code, so "+447911123456" gives "447911123456".
                if (parsed.countryCode != 91) nsn = "${parsed.countryCode}$nsn"
                nsn
            } else ""
        } catch (_: Throwable) {
            // Only a thrown parse error reaches the digit rules; an invalid but parseable number
            // yields "" instead.
            readWithOurOwnRules(key)
        }
    }

    private fun readWithOurOwnRules(key: String): String {
        if (key.isBlank()) return ""
        val k = if (key.startsWith("00")) key.substring(2) else key
        if (isSpecialOrTollFree(k)) return k
        // Worked example: "919812345678" is 12 digits, starts 91 and has '9' at index 2, so it
        // becomes "9812345678". "09812345678" falls to the next rule and also gives "9812345678".
        if (k.length == 12 && k.startsWith("91") && k[2] in '6'..'9') return k.substring(2)
        if (k.length == 11 && k.startsWith("0")) return k.substring(1)
        return k
    }

    // This method decides if the corrected number and the original text are showing the same mobile number
    private fun theSamePerson(workedOut: String, key: String, digitsOnly: String): String {
        // An empty key means the input had no key-able digits, such as a sender ID, so the
        // worked-out text is kept as it is.
        if (key.isEmpty()) return workedOut
        // Any worked-out value that is not the written digits, or a prefix-stripped reading of
        // them, is thrown away in favour of the key.
        if (workedOut.isNotBlank() && isTheNumberAsItReads(workedOut, digitsOnly)) return workedOut
        return key
    }

    /**
     * Strips one recognised prefix from the written digits and checks the rest equals the
     * worked-out number. Digits without a 00, 91 or 0 prefix can only match by plain equality.
     */
    private fun isTheNumberAsItReads(workedOut: String, written: String): Boolean {
        if (workedOut == written) return true
        val nationalFromWritten: String
        var sawNationalPrefix: Boolean
        when {
            written.startsWith("00") -> {
                val afterZeros = written.substring(2)
                // "0091…" counts as the 91 prefix, while "0044…" keeps "44…" as its national part,
                // which then must equal workedOut exactly.
                sawNationalPrefix = afterZeros.startsWith("91")
                nationalFromWritten = if (sawNationalPrefix) afterZeros.substring(2) else afterZeros
            }
            written.startsWith("91") -> {
                sawNationalPrefix = true
                nationalFromWritten = written.substring(2)
            }
            written.startsWith("0") -> {
                sawNationalPrefix = false
                nationalFromWritten = written.substring(1)
            }
            else -> return false
        }
        if (nationalFromWritten != workedOut) return false
        // After a 91 prefix, a national part starting with 1 is refused. For example
        // "911234567890" with workedOut "1234567890" returns false, so the key is used instead.
        // Written "919812345678" against "9812345678" returns true.
        return !sawNationalPrefix || !workedOut.startsWith("1")
    }

    /**
     * [phone] → canonical match key, cached per trimmed input. Falls back to
     * the trimmed text when our key rules give nothing.
     */
    fun canonicalKey(phone: String): String {
        // The cache is keyed by trimmed text; a non-blank input never yields "", since an empty
        // rule key falls back to the trimmed text.
        val t = phone.trim()
        if (t.isEmpty()) return ""
        canonicalKeyCache.get(t)?.let { return it }
        val k = ContactKeyRules.canonicalKey(t).ifBlank { t }
        canonicalKeyCache.put(t, k)
        return k
    }

    /**
     * Stamps [phone] with a country code taken from [ownerPhone], else from
     * [ownerIso], else `+91`. Numbers already carrying `+` or `00` keep their own.
     */
    fun enrichWithCountryCode(phone: String, ownerPhone: String = "", ownerIso: String = "IN"): String {
        // Checks run in a fixed order: service numbers unchanged, '+' input only digit-cleaned,
        // then "00" input, then owner-based stamping.
        if (phone.isBlank()) return ""
        val trimmed = phone.trim()
        if (isSpecialOrTollFree(trimmed)) return trimmed

        // Already E.164 -> just digit-clean it, never re-stamp (no duplicate CC).
        if (trimmed.startsWith("+")) {
            return "+" + trimmed.filter { it.isDigit() }
        }
        // 00-prefixed international -> +.
        if (trimmed.startsWith("00")) {
            val intl = trimmed.substring(2).filter { it.isDigit() }
            // A "00" form with fewer than eight digits after it is not converted and falls through
            // to the local handling below.
            if (intl.length >= 8) return "+$intl"
        }

        val digits = trimmed.filter { it.isDigit() }
        if (digits.isBlank()) return trimmed

        // Resolve the owner's calling code.
        val cc = when {
            // An owner phone outranks the ISO code. A '+' owner number is parsed by
            // libphonenumber. A parse error or a bare-digit owner goes to the digit heuristics,
            // and +91 is the last resort.
            ownerPhone.isNotBlank() -> {
                val op = ownerPhone.trim()
                if (op.startsWith("+")) {
                    try {
                        PhoneNumberUtil.getInstance().parse(op, null)?.let { "+${it.countryCode}" } ?: "+91"
                    } catch (_: Throwable) {
                        ownerPrefixFromDigits(op.filter { it.isDigit() }) ?: "+91"
                    }
                } else {
                    ownerPrefixFromDigits(op.filter { it.isDigit() }) ?: "+91"
                }
            }
            ownerIso.isNotBlank() -> {
                val map = mapOf("IN" to "+91", "US" to "+1", "CA" to "+1", "GB" to "+44",
                    "UK" to "+44", "AE" to "+971", "SA" to "+966", "SG" to "+65", "AU" to "+61",
                    "DE" to "+49", "FR" to "+33", "IT" to "+39", "ES" to "+34", "NL" to "+31",
                    "NZ" to "+64", "JP" to "+81", "CH" to "+41", "SE" to "+46", "NO" to "+47",
                    "DK" to "+45")
                // ISO lookup ignores case; a code missing from the table gives +91.
                map[ownerIso.uppercase()] ?: "+91"
            }
            else -> "+91"
        }

        // The trunk zero is dropped only when the number has at least 11 digits, so "09812345678"
        // becomes "9812345678".
        val local = when {
            digits.startsWith("0") && digits.length >= 11 -> digits.substring(1)
            else -> digits
        }

        // Already full CC with no +
        if (local.length == 12 && local.startsWith("91")) return "+$local"
        // Twelve digits starting 91 or eleven starting 1 are taken as already coded whatever the
        // owner's country. So "14155550123" gives "+14155550123" even for a +44 owner.
        if (local.length == 11 && local.startsWith("1")) return "+$local"
        // With owner "+447911123456" the code resolves to +44, so "7911123456" becomes
        // "+447911123456".
        if (local.length == 10) return cc + local

        return cc + local
    }

    /** "44…"/"971…" fragment → leading-`+` owner CC (IN-first). */
    private fun ownerPrefixFromDigits(digits: String): String? = when {
        // Checked in order: the 91 and 1 rules need exact lengths, while 44 and 971 match on
        // prefix alone at any length.
        digits.length == 12 && digits.startsWith("91") -> "+91"
        digits.length == 11 && digits.startsWith("1") -> "+1"
        digits.startsWith("44") -> "+44"
        digits.startsWith("971") -> "+971"
        else -> null
    }

    private fun isServiceSeries(digits: String, series: List<String>) =
        DialerNumberRules.matchesSeries(digits, series)

    private fun unwrapServiceSeries(digits: String) = DialerNumberRules.unwrapServiceSeries(digits)

    /**
     * [phone] → digits-only profile lookup key with country code.
     *
     *  - National help lines and numbers shorter than 7 digits give "".
     *  - Toll-free series numbers stay as they are.
     *  - Otherwise the parsed E.164 digits are used; if parsing gives nothing usable,
     *    the dial code of [defaultCountryIso] is put in front of 10-digit numbers
     *    (or 11-digit ones starting with `0`).
     */
    fun formatForProfileLink(phone: String, defaultCountryIso: String = "IN"): String {
        if (phone.isBlank()) return ""
        var compact = phone.filter { it.isDigit() }
        // Every leading "00" pair is removed, so "0000…" loses four zeros.
        while (compact.startsWith("00")) compact = compact.substring(2)
        if (compact.isBlank()) return ""
        if (compact in NATIONAL_HELP_LINES) return ""
        if (compact.length < 7) return ""
        if (isTollFreeSeries(compact)) return compact

        val iso = defaultCountryIso.trim().uppercase().ifBlank { "IN" }
        val parsed = try {
            CountryCodeHelper.parsePhoneNumber(phone.trim(), iso)
        } catch (_: Exception) { null }
        val e164Digits = parsed?.e164?.filter { it.isDigit() }
        // Parsed E.164 digits are trusted only when at least eight remain; otherwise the manual
        // dial-code fallback runs.
        if (e164Digits != null && e164Digits.length >= 8) {
            return e164Digits
        }

        // Fallback: put the default country's dial code in front of national-length numbers.
        val dialCode = try {
            CountryCodeHelper.findCountryByIso(iso)?.dialCode?.filter { it.isDigit() }
        } catch (_: Exception) { null }
        
        // Uses only the digits of the country's dial code. With digits 91, "09812345678" becomes
        // "919812345678" and "9812345678" becomes "919812345678". Other lengths stay as compact.
        if (!dialCode.isNullOrBlank()) {
            if (compact.length == 10) {
                return "$dialCode$compact"
            } else if (compact.length == 11 && compact.startsWith("0")) {
                return "$dialCode${compact.substring(1)}"
            }
        }

        return compact
    }

    private fun isTollFreeSeries(digits: String) = DialerNumberRules.isServiceSeries(digits)

    /** WhatsApp digits for service-series numbers, or null when the dialer rules don't apply. */
    private fun tollFreeWhatsAppDigits(digits: String, defaultCountryCode: String): String? =
        DialerNumberRules.chatDigits(digits, defaultCountryCode)

    /**
     * True when [phoneA] and [phoneB] identify the same underlying number/person.
     */
    fun isSameNumber(phoneA: String, phoneB: String): Boolean {
        // Identical raw strings match even when blank; otherwise a blank side never matches.
        if (phoneA == phoneB) return true
        if (phoneA.isBlank() || phoneB.isBlank()) return false

        val bookA = isNumberText(phoneA.trim())
        val bookB = isNumberText(phoneB.trim())
        // If either side holds letters or gives no rule key, only exact trimmed text counts.
        if (!bookA || !bookB) return phoneA.trim() == phoneB.trim()

        // Fast digits-string equality.
        val dA = phoneA.filter { it.isDigit() }
        val dB = phoneB.filter { it.isDigit() }
        // Checks run cheapest first. Digit equality and the key rules come before normalize, which
        // may call libphonenumber, and the library's own match is the last resort.
        if (dA.isNotBlank() && dA == dB) return true

        // Our own canonical-key rules.
        if (ContactKeyRules.isSamePerson(phoneA, phoneB)) return true

        // normalize()-equality (local number vs +-E.164 of the same), then
        // libphonenumber for formats our rules can't bridge.
        val nA = normalize(phoneA)
        val nB = normalize(phoneB)
        if (nA.isNotBlank() && nB.isNotBlank() && nA == nB) return true
        return worldBookSaysSame(phoneA.trim(), phoneB.trim())
    }

    /** libphonenumber's nation-book "are these the same number?" — NSN/E.164 tier. */
    private fun worldBookSaysSame(cleanA: String, cleanB: String): Boolean {
        return try {
            // Only EXACT_MATCH and NSN_MATCH count; shorter or partial matches and any parse error
            // give false.
            when (PhoneNumberUtil.getInstance().isNumberMatch(cleanA, cleanB)) {
                PhoneNumberUtil.MatchType.EXACT_MATCH,
                PhoneNumberUtil.MatchType.NSN_MATCH -> true
                else -> false
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * True when [text] has no letters and our own key rules can read a
     * non-empty key from it.
     */
    private fun isNumberText(text: String): Boolean {
        // Any letter rejects the text outright, so sender names never reach the number
        // comparisons.
        if (text.any { it.isLetter() }) return false
        val canonical = ContactKeyRules.canonicalKey(text)
        return canonical.isNotEmpty()
    }

    /**
     * A computed list is cached even when empty, keyed by the raw input.
     */
    fun getVariations(phone: String): List<String> =
        variationsCache.get(phone) ?: computeVariations(phone).also { variationsCache.put(phone, it) }

    private fun computeVariations(phone: String): List<String> {
        val normalized = normalize(phone)
        // Despite its name this keeps any '+', so "+91 98123" gives "+9198123".
        val digitsOnly = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        val digitsOnlyNoPlus = phone.filter { it.isDigit() }

        // The list keeps insertion order and the set drops repeats, so the earliest spelling of a
        // value wins its place and blanks are skipped. If normalize gives "9812345678" for "098123
        // 45678", the list starts "9812345678", "+9812345678", "+919812345678", "919812345678",
        // "09812345678". The raw digits then repeat and are skipped.
        val output = ArrayList<String>(10)
        val seen = HashSet<String>(10)

        fun add(value: String) {
            if (value.isBlank()) return
            if (seen.add(value)) output.add(value)
        }

        if (normalized.isNotBlank()) {
            add(normalized); add("+$normalized")
            // The Indian spellings are added only for a ten-character normalized value.
            if (normalized.length == 10) {
                add("+91$normalized"); add("91$normalized"); add("0$normalized")
            }
        }
        if (digitsOnly.isNotBlank()) add(digitsOnly)
        if (digitsOnlyNoPlus.isNotBlank()) { add(digitsOnlyNoPlus); add("+$digitsOnlyNoPlus") }

        val trimmed = phone.trim()
        if (trimmed.isNotBlank()) add(trimmed)

        worldBookSpellings(phone).forEach(::add)
        return output.toList()
    }

    private fun worldBookSpellings(phone: String): List<String> {
        return try {
            val lib = PhoneNumberUtil.getInstance()
            // Text starting with '+' is parsed without a region; anything else is read as Indian.
            // Invalid numbers and parse errors both give no spellings.
            val parsed = if (phone.startsWith("+")) lib.parse(phone, null) else lib.parse(phone, "IN")
            if (parsed != null && lib.isValidNumber(parsed)) {
                listOf(
                    lib.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164),
                    lib.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL),
                    lib.getNationalSignificantNumber(parsed)
                )
            } else emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * The first key found wins, in this order: the raw text, then normalized forms, then the
     * digits-and-plus form. A key mapped to null counts as missing and the search goes on.
     */
    fun <T> resolveFromMap(phone: String, map: Map<String, T>): T? {
        map[phone]?.let { return it }
        val normalized = normalize(phone)
        if (normalized.isNotBlank()) {
            map[normalized]?.let { return it }
            map["+91$normalized"]?.let { return it }
            map["91$normalized"]?.let { return it }
            map["0$normalized"]?.let { return it }
            map["+$normalized"]?.let { return it }
        }
        val digitsOnly = phone.replace(NON_DIGIT_PLUS_REGEX, "")
        // Skipped when it equals the normalized form, since that key was already tried.
        if (digitsOnly.isNotBlank() && digitsOnly != normalized) map[digitsOnly]?.let { return it }
        return null
    }

    fun formatDisplay(phone: String): String {
        val normalized = normalize(phone)
        // A blank normalized value shows the trimmed input rather than an empty string.
        if (normalized.isBlank()) return phone.trim()
        val serviceLine = DialerNumberRules.serviceLineDigits(normalized)
        if (serviceLine != null) return formatServiceLine(serviceLine)
        if (DialerNumberRules.isHelpLine(normalized)) return normalized
        return when {
            // A plain ten-digit number is split five and five after +91, so "9812345678" shows as
            // "+91 98123 45678".
            normalized.length == 10 && normalized.all { it.isDigit() } && !DialerNumberRules.hasServiceLineShape(normalized) -> {
                val prefix = normalized.substring(0, 5)
                val suffix = normalized.substring(5)
                "+91 $prefix $suffix"
            }
            else -> normalized
        }
    }

    private fun formatServiceLine(line: String): String {
        // If seriesOf gives "1800" for "18001234567", the rest "1234567" shows as "1800-123-4567".
        // A rest shorter than three digits, such as "12", gives "1800-12".
        val series = DialerNumberRules.seriesOf(line) ?: return line
        val rest = line.substring(series.length)
        return when {
            rest.length >= 3 -> "$series-${rest.substring(0, 3)}-${rest.substring(3)}"
            else -> "$series-$rest"
        }
    }

    fun formatForWhatsApp(phone: String, defaultCountryCode: String = "91"): String {
        if (phone.isBlank()) return ""

        var input = phone.replace(NON_DIGIT_REGEX, "")
        if (input.isBlank()) return ""

        // Service-series numbers take the dialer rule's answer before any prefix stripping.
        val tollFreeWa = tollFreeWhatsAppDigits(input, defaultCountryCode)
        if (tollFreeWa != null) return tollFreeWa

        while (input.startsWith("00")) input = input.substring(2)
        if (input.length == 11 && input.startsWith("0")) input = input.substring(1)
        // Handles a trunk zero written after the country code. "+91 0 98123 45678" has digits
        // "9109812345678" and becomes "919812345678".
        if (input.length == 13 && input.startsWith("910")) input = "91" + input.substring(3)

        return when {
            input.length == 10 -> "$defaultCountryCode$input"
            input.length == 12 && input.startsWith("91") -> input
            input.length == 11 && input.startsWith("1") -> input
            // Numbers of seven digits or more that match no known shape pass through unchanged;
            // shorter ones give "".
            input.length >= 7 -> input
            else -> ""
        }
    }

    fun isMockOrPlaceholderNumber(phone: String): Boolean {
        if (phone.isBlank()) return false
        val digits = phone.replace(NON_DIGIT_REGEX, "")
        // Fewer than seven digits is never flagged; otherwise a token found anywhere inside the
        // digits counts.
        if (digits.length < 7) return false
        val mockTokens = listOf("987654321", "9876543210", "123456789", "1234567890", "0000000000", "1111111111")
        return mockTokens.any { digits.contains(it) }
    }

    fun isSampleDataNumber(phone: String, accountEmail: String? = null): Boolean {
        // A number matched to the given account email is never called sample data, even if it
        // contains a mock token.
        if (accountEmail != null && PlayReviewAccount.matches(accountEmail, phone)) return false
        return isMockOrPlaceholderNumber(phone)
    }

    /**
     * Strips CNAP / CNAM / Cloud ID caller-ID prefixes so contacts show the plain name —
     * e.g. `[CNAM] VISA` → `VISA`.
     */
    fun cleanCallerName(raw: String?): String {
        // Each prefix is removed at most once, in the order CNAP, CNAM, Cloud ID. The final trim
        // strips quotes, spaces, dashes, colons and en or em dashes from both ends, so "(Cloud
        // ID): 'ACME'" becomes "ACME".
        if (raw.isNullOrBlank()) return ""
        return raw.trim()
            .replace(CNAP_PREFIX_REGEX, "")
            .replace(CNAM_PREFIX_REGEX, "")
            .replace(CLOUD_ID_PREFIX_REGEX, "")
            .trim('"', '\'', ' ', '-', ':', '\u2013', '\u2014')
    }
}
