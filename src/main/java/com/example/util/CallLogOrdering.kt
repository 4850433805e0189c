/*
 * Sorts, merges and de-duplicates call-log records, and reduces phone numbers, names and call
 * types to comparison keys. Recency ordering rests on Key and compare, which sortedByRecency and
 * mergedByRecency use. Caller identity comes from personKey over ContactKeyRules.canonicalKey, and
 * it feeds callIdentity, isSameCall and the grouping in distinctCalls. Kind normalisation flows
 * from kindOf into areTheSameKind and then into isSameCall, so a zero-length incoming call and a
 * missed call compare equal. The object holds no mutable state, so its functions can be called in
 * any order.
 */
package com.example.util

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.ContactKeyRules
import java.io.IOException
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.math.abs

object CallLogOrdering {

    /** Look-alike occurrences of the same real call this close apart collapse to one. */
    const val SAME_MOMENT_TOLERANCE_MS = 5_000L

    /**
     * Local numbers are compared by their final ten digits. This is for GROUPING lines that may be
     * spelled differently only; it is never written anywhere as a caller's identity.
     */
    const val TAIL_DIGIT_COUNT = 10

    /** Caller names that stand in for "we never learned who this is", not a real identity. */
    private val PLACEHOLDER_NAMES = listOf(
        "unknown", "unknown caller", "unknown number",
        "private number", "no name", "null", "mobile", "cell"
    )

    /**
     * Matches runs of whitespace so that nameKey can collapse them to a single space.
     */
    private val NAME_SPACES = Regex("\\s+")

    /** The sort key for a call: when it happened, and the id it was recorded under. */
    data class Key(val timestamp: Long, val id: Long)

    fun key(timestamp: Long, id: Long): Key = Key(timestamp, id)

    /**
     * The newest call sorts first. Calls at the same moment are told apart by their id, higher
     * first, so the order never depends on the order the records were handed in.
     */
    fun compare(a: Key, b: Key): Int {
        // The arguments are swapped (b before a) so that larger timestamps come first. For
        // example, (1000, 5) against (1000, 7) ties on time and then gives 7 > 5, so id 7 sorts
        // first.
        val byTime = b.timestamp.compareTo(a.timestamp)
        return if (byTime != 0) byTime else b.id.compareTo(a.id)
    }

    /**
     * The ordering only calls two records equal when both timestamp and id match, and sortedWith
     * is stable, so such ties keep their input order.
     */
    fun <T> sortedByRecency(records: List<T>, keyOf: (T) -> Key): List<T> =
        records.sortedWith(Comparator { x, y -> compare(keyOf(x), keyOf(y)) })

    /**
     * Brings several sources together so that the same call never appears twice. Calls are told
     * apart by [identityOf] rather than by any source's own identifier. Sources are read in order,
     * so when the same call appears in several, the first one read is the copy kept. The result is
     * sorted newest first.
     */
    fun <T> mergedByRecency(
        sources: List<List<T>>,
        keyOf: (T) -> Key,
        identityOf: (T) -> String
    ): List<T> {
        // Duplicates are dropped before sorting, so "first read" means the earliest position
        // across sources in list order, not the newest record.
        val seen = HashSet<String>()
        val merged = ArrayList<T>()
        for (source in sources) {
            for (record in source) {
                if (seen.add(identityOf(record))) merged.add(record)
            }
        }
        return sortedByRecency(merged, keyOf)
    }

    /**
     * Keeps the first record for each identity given by [identityOf], in the original order.
     */
    fun <T> distinctByIdentityKeepingOrder(records: List<T>, identityOf: (T) -> String): List<T> {
        // A capacity of twice the record count keeps the set below HashSet's default load factor,
        // so it never rehashes while filling.
        val seen = HashSet<String>(records.size shl 1)
        val distinct = ArrayList<T>(records.size)
        for (record in records) {
            if (seen.add(identityOf(record))) distinct.add(record)
        }
        return distinct
    }

    /**
     * The identity a call carries regardless of its row identifier: the caller's key, the
     * timestamp and the call type.
     */
    fun callIdentity(phone: String, timestamp: Long, callType: String): String =
        "${personKey(phone)}|$timestamp|${callType.trim().uppercase()}"

    /**
     * Only INCOMING is reinterpreted, and only when the duration is exactly 0; negative durations
     * stay INCOMING. Every other type passes through unchanged.
     */
    fun kindOf(callType: CallType, durationSeconds: Int): CallType = when (callType) {
        CallType.INCOMING ->
            if (durationSeconds == 0) CallType.MISSED else CallType.INCOMING
        else -> callType
    }

    /**
     * The text is trimmed and upper-cased, then matched against the CallType enum names. Text that
     * names no entry gives null instead of throwing.
     */
    fun kindOf(callType: String, durationSeconds: Int): CallType? {
        val parsed = CallType.entries.firstOrNull {
            it.name == callType.trim().uppercase()
        } ?: return null
        return kindOf(parsed, durationSeconds)
    }

    /**
     * CallLogTypeMapping.map already turns a zero-length platform incoming call into MISSED.
     * Re-applying kindOf changes nothing then, but it keeps every entry point on the same rule.
     */
    fun kindOfDeviceCall(deviceType: Int, durationSeconds: Int): CallType =
        kindOf(CallLogTypeMapping.map(deviceType, durationSeconds), durationSeconds)

    /** Groups call types by direction; MISSED and INCOMING both mean the call came in. */
    fun familyOf(callType: CallType): String = when (callType) {
        CallType.INCOMING, CallType.MISSED -> "CAME_IN"
        CallType.OUTGOING -> "WENT_OUT"
        CallType.BLOCKED -> "TURNED_AWAY"
    }

    /**
     * True when two readings describe the same kind of call, whether they spell the kind out the
     * same way or only agree once a zero-length incoming call is read as missed.
     */
    fun areTheSameKind(
        firstCallType: String,
        firstDurationSeconds: Int,
        secondCallType: String,
        secondDurationSeconds: Int
    ): Boolean {
        val firstRaw = firstCallType.trim().uppercase()
        val secondRaw = secondCallType.trim().uppercase()
        // Equal raw spellings match even when they name no CallType. The kindOf path below can
        // never match those.
        if (firstRaw == secondRaw) return true
        val firstKind = kindOf(firstRaw, firstDurationSeconds)
        val secondKind = kindOf(secondRaw, secondDurationSeconds)
        // When either side is an unrecognised type, the result is false, even if the other side is
        // also unrecognised but spelled differently.
        return firstKind != null && secondKind != null && firstKind == secondKind
    }

    /**
     * The key a caller is grouped under: [ContactKeyRules.canonicalKey] of the number, or the
     * trimmed number itself when that key is blank.
     */
    fun personKey(phone: String): String {
        // A number the key rules cannot canonicalise still groups with identical trimmed text, so
        // it is never merged with every other such number under a blank key.
        val canonical = ContactKeyRules.canonicalKey(phone)
        if (canonical.isNotEmpty()) return canonical
        return phone.trim()
    }

    /**
     * Every way of writing this number that round-trips back to the same caller: the forms
     * [ContactKeyRules.spellingForms] gives, the bare digits, the local ten-digit form with and
     * without a `91`, `+91` or `0` prefix, a `0`-prefixed form of longer numbers, and the number
     * as written.
     */
    fun phoneSpellings(phone: String): List<String> {
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return emptyList()

        // The insertion-ordered set drops repeated spellings and keeps the order they were first
        // offered, with the key-rule forms ahead of the digit-based ones.
        val spellings = LinkedHashSet<String>()
        // Every form the contact key rules spell this number in.
        for (spelling in ContactKeyRules.spellingForms(trimmed)) keep(trimmed, spellings, spelling)

        val digits = trimmed.filter(Char::isDigit)
        if (digits.isNotEmpty()) {
            keep(trimmed, spellings, digits)
            // The local ten-digit form, bare and with the common prefixes.
            tailKey(trimmed).takeIf(String::isNotEmpty)?.let { local ->
                listOf(local, "91$local", "+91$local", "0$local").forEach { keep(trimmed, spellings, it) }
            }
            // Longer numbers are also tried with a leading 0.
            if (digits.length >= 11) keep(trimmed, spellings, "0$digits")
        }
        // The number exactly as it was written is offered too.
        keep(trimmed, spellings, trimmed)
        return spellings.toList()
    }

    private fun keep(trimmed: String, spellings: LinkedHashSet<String>, spelling: String) {
        // Every candidate, including the number as written, is filtered through roundTrips, so no
        // spelling in the result reaches a different caller.
        if (spelling.isNotEmpty() && roundTrips(spelling, trimmed)) spellings.add(spelling)
    }

    /** Whether [spelling] and [number] have the same canonical key, i.e. reach the same caller. */
    fun roundTrips(spelling: String, number: String): Boolean =
        ContactKeyRules.canonicalKey(spelling) == ContactKeyRules.canonicalKey(number)

    /**
     * The number's final ten digits, taken from the exact text, for GROUPING lines that may be
     * spelled differently. Blank when there are fewer than ten digits or when this local form
     * cannot round-trip.
     */
    @Throws(IOException::class)
    fun tailKey(phone: String): String {
        val trimmed = phone.trim()
        val digits = trimmed.filter(Char::isDigit)
        // A number with 9 digits gives "". A 12-digit number gives its last 10 digits, but only if
        // that tail has the same canonical key as the full number.
        if (digits.length < TAIL_DIGIT_COUNT) return ""
        val tail = digits.takeLast(TAIL_DIGIT_COUNT)
        return if (roundTrips(tail, trimmed)) tail else ""
    }

    /** Whether two timestamps are within [SAME_MOMENT_TOLERANCE_MS] of each other. */
    fun isSameMoment(first: Long, second: Long): Boolean =
        abs(first - second) <= SAME_MOMENT_TOLERANCE_MS

    /**
     * Two records are one call when they share the caller and the kind of call, and either started
     * at the same moment or have similar durations and start about one call's length apart.
     */
    fun isSameCall(
        firstPhone: String,
        firstTimestamp: Long,
        firstDurationSeconds: Int,
        firstCallType: String,
        secondPhone: String,
        secondTimestamp: Long,
        secondDurationSeconds: Int,
        secondCallType: String
    ): Boolean {
        // Different caller keys end the check at once, before any kind or time comparison.
        if (personKey(firstPhone) != personKey(secondPhone)) return false
        // A call that read as missed in one record can read as incoming in another, so they
        // collapse to the same kind of call.
        if (!areTheSameKind(firstCallType, firstDurationSeconds, secondCallType, secondDurationSeconds)) return false
        // Negative durations count as 0, and seconds become milliseconds so they compare with
        // timestamp gaps.
        val firstDuration = firstDurationSeconds.coerceAtLeast(0) * 1000L
        val secondDuration = secondDurationSeconds.coerceAtLeast(0) * 1000L
        val startApart = abs(firstTimestamp - secondTimestamp)
        if (startApart <= SAME_MOMENT_TOLERANCE_MS) return true
        // One record may be stamped when the call started and the other when it ended, so starts
        // about one call's length apart still match when the two durations agree.
        if (abs(firstDuration - secondDuration) > SAME_MOMENT_TOLERANCE_MS) return false
        // For example, starts at 0 and 61000 ms with durations of 60 s and 58 s give a gap of
        // 61000. The durations differ by 2000, and |61000 − 60000| = 1000 ≤ 5000, so the records
        // are one call.
        val overlap = abs(startApart - firstDuration)
        return overlap <= SAME_MOMENT_TOLERANCE_MS ||
            abs(startApart - secondDuration) <= SAME_MOMENT_TOLERANCE_MS
    }

    /**
     * A single call must be counted once. Records that describe the same call (see [isSameCall])
     * collapse to the earliest of them; the records kept stay in their original order.
     */
    fun distinctCalls(calls: List<CallLogEntity>): List<CallLogEntity> {
        // An empty or one-element list is returned as the same instance, not a copy.
        if (calls.size < 2) return calls
        // Only records with the same caller and call family can be the same call, so they are
        // grouped by that first.
        val groups = linkedMapOf<String, MutableList<CallLogEntity>>()
        // The key joins the caller key with the direction family, so MISSED and INCOMING records
        // for one caller are checked against each other.
        calls.forEach { call -> groups.getOrPut("${personKey(call.phone)}|${familyOf(call.callType)}") { mutableListOf() }.add(call) }
        // The map is keyed by object reference, so records are tracked as distinct objects rather
        // than by equals.
        val keep = IdentityHashMap<CallLogEntity, Boolean>()
        groups.values.forEach { candidates ->
            if (candidates.size == 1) keep[candidates.single()] = true else {
                var heard: CallLogEntity? = null
                // Walking each group oldest first means the earliest record of a call is kept.
                // Each record is compared only with the most recently kept one, so a record that
                // matches only a dropped record starts a new kept call.
                candidates.sortedBy { it.timestamp }.forEach { call ->
                    val phone = call.phone
                    val already = heard
                    when {
                        already == null || !isSameCall(
                            already.phone, already.timestamp, already.durationSeconds, already.callType.name,
                            phone, call.timestamp, call.durationSeconds, call.callType.name
                        ) -> {
                            heard = call
                            keep[call] = true
                        }
                    }
                }
            }
        }
        // Filtering the input rather than the groups restores the callers' original order.
        return calls.filter { keep.containsKey(it) }
    }

    /**
     * A case- and whitespace-insensitive key for a caller's name; blank for empty or placeholder
     * names.
     */
    fun nameKey(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty() || PLACEHOLDER_NAMES.any { trimmed.equals(it, ignoreCase = true) }) return ""
        // For example, "  Front   Desk " becomes "front desk". The placeholder check runs on the
        // trimmed text before spaces are collapsed.
        return trimmed.lowercase(Locale.ROOT).replace(NAME_SPACES, " ")
    }
}
