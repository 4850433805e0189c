/*
 * Chooses which caller spellings to use as lookup terms by expanding each into the terms it
 * reaches and dropping spellings that add nothing new. It also holds a call-log time window and
 * the columns read from device call rows.
 */
package com.example.data.repository

import com.example.util.PhoneNumberNormalizer

// Time window, in milliseconds, for matching against device call-log rows.
private const val CALL_LOOK_AROUND_MS = 5L * 60_000L

internal val DEVICE_CALL_PROJECTION = arrayOf(
    "_id",
    "number",
    "name",
    "type",
    "date",
    "duration",
    "subscription_id",
)

/**
 * Every non-blank spelling of [spellings] whose reachable terms are not all
 * already covered by earlier spellings, in order.
 */
internal fun distinctCallerSpellings(spellings: List<String>): List<String> {
    val out = mutableListOf<String>()
    val reached = HashSet<String>()
    for (spelling in spellings) {
        // Blank spellings are skipped entirely.
        if (spelling.isBlank()) continue
        val rows = callerRowsReachedBy(spelling)
        // A spelling's own raw text is always among its terms, so it is dropped only when that
        // text matches an earlier term and its other terms are covered too; an exact repeat is
        // dropped.
        if (reached.containsAll(rows)) continue
        out += spelling
        reached += rows
    }
    return out
}

/**
 * The lookup terms a spelling covers: the spelling itself, its form with
 * everything but digits and '+' stripped, and, for normalized numbers of at
 * least seven characters, the normalized number with common prefixes.
 */
private fun callerRowsReachedBy(spelling: String): Set<String> {
    // The '+' is kept, so "+1 (555) 0100" becomes "+15550100".
    val digits = spelling.replace(Regex("[^\\d+]"), "")
    val n = PhoneNumberNormalizer.normalize(spelling)
    return buildSet {
        add(spelling)
        if (digits.isNotEmpty()) add(digits)
        // Normalized results shorter than seven characters get no prefixed variants.
        if (n.length >= 7) {
            add(n)
            add("+91$n")
            add("91$n")
            add("0$n")
            add("+1$n")
        }
    }
}
