/*
 * Ranks people by how many call-log rows fall under each canonical number key. readContactHistory
 * walks the log to collect keys in first-seen order, along with each key's raw spellings and
 * caller names. It then builds one person per key, reusing a known row (such as one produced by
 * mergeKnownPeople) when there is one, and resolving the shown number and name through
 * displaySpelling and bestNameFor. rank later dedupes those people by key, orders them by count,
 * caps the called ones and numbers them. No state survives between calls.
 */
package com.example.util

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules

/**
 * Ranks people for the "Frequently Contacted" list by how often their number appears in the
 * call log. Every function here is pure, so the ranking can be exercised off-device.
 */
object FrequentlyContactedRanking {

    /** Default number of called people kept by [rank]. */
    const val TOP_COUNT = 20

    /** The people read from the call log, ready for the pure ranking. */
    data class ContactedHistory(
        val people: List<CallerEntity>,
        /** Call-log count per number key. */
        val countsByKey: Map<String, Int>,
    )

    /** An empty history with nothing to rank. */
    val EMPTY_HISTORY = ContactedHistory(people = emptyList(), countsByKey = emptyMap())

    /**
     * The call-log count per number key — how many call-log rows fall under each number,
     * regardless of outcome. Rows whose number has no key are skipped.
     */
    fun callCountsByKey(callLogs: List<CallLogEntity>): Map<String, Int> =
        if (callLogs.isEmpty()) emptyMap()
        else buildMap(callLogs.size / 2 + 8) {
            /**
             * Each row adds one to its key through merge, so three rows whose phones canonicalise
             * to the same key give that key 3 whatever their spelling; the capacity is only an
             * initial-size hint.
             */
            callLogs.forEach { log ->
                val key = ContactKeyRules.canonicalKey(log.phone)
                if (key.isNotEmpty()) merge(key, 1) { a, b -> a + b }
            }
        }

    /**
     * Groups [contacts] by number key (dropping rows without a key) and collapses each group
     * into a single row with [mergeRows].
     */
    fun mergeKnownPeople(contacts: List<CallerEntity>): Map<String, CallerEntity> {
        // Empty input returns early; otherwise groupBy keeps each key's rows in input order and
        // the empty-key group is dropped only after grouping.
        if (contacts.isEmpty()) return emptyMap()
        return contacts
            .groupBy { ContactKeyRules.canonicalKey(it.phone) }
            .filterKeys { it.isNotEmpty() }
            .mapValues { (key, rows) -> mergeRows(key, rows) }
    }

    /**
     * Merges one key's rows: the row carrying the best name (else the first by phone) is the
     * base; flags are OR-ed, tag and notes take the smallest non-blank value, the favourite
     * order the lowest among favourites, and rating and ratings count their highest value.
     */
    private fun mergeRows(key: String, rows: List<CallerEntity>): CallerEntity {
        // Null when every name is blank, a placeholder or the number itself; the merged name then
        // falls back to the display number.
        val mergedName = bestNameFor(key, rows.map { it.name })
        val display = displaySpelling(key, rows.map { it.phone })
        // Sorting by phone makes the base row independent of input order, and names are compared
        // trimmed because mergedName was trimmed; with no usable name the first row by phone is
        // the base.
        val primary = rows.sortedBy { it.phone }.firstOrNull { mergedName != null && it.name.trim() == mergedName }
            ?: rows.sortedBy { it.phone }.first()

        // Every field not listed here is kept from the base row.
        return primary.copy(
            phone = display,
            name = mergedName ?: display,
            isBlocked = rows.any { it.isBlocked },
            isSpam = rows.any { it.isSpam },
            isFavorite = rows.any { it.isFavorite },
            isContact = rows.any { it.isContact },
            isVerified = rows.any { it.isVerified },
            tag = rows.map { it.tag }.filter { it.isNotBlank() }.minOrNull().orEmpty(),
            notes = rows.map { it.notes }.filter { it.isNotBlank() }.minOrNull().orEmpty(),
            favoriteOrder = rows
                .filter { it.isFavorite }
                .map { it.favoriteOrder }
                .minOrNull() ?: primary.favoriteOrder,
            rating = rows.maxOfOrNull { it.rating } ?: primary.rating,
            ratingsCount = rows.maxOfOrNull { it.ratingsCount } ?: primary.ratingsCount,
        )
    }

    /**
     * Picks the most descriptive name for a number key: the longest after trimming, then by
     * case-insensitive order, then by exact order. Blank names, carrier placeholders and names
     * that are just the number itself are ignored. Returns null when nothing usable is left.
     */
    private fun bestNameFor(key: String, names: List<String>): String? {
        // A name whose own canonical key equals the key is dropped, so a contact saved under its
        // digits never becomes the label.
        val candidates = names
            .map { it.trim() }
            .filter { it.isNotEmpty() && !isPlaceholderCallerName(it) }
            .filterNot { key.isNotEmpty() && ContactKeyRules.canonicalKey(it) == key } // never promote digits as a label
        if (candidates.isEmpty()) return null
        // Between "Bob" and "Robert" the longer "Robert" wins; "ann" and "Ann" tie on length and
        // lower case, and exact order then picks "Ann".
        return candidates.sortedWith(
            compareByDescending<String> { it.length }
                .thenBy { it.lowercase() }
                .thenBy { it },
        ).first()
    }

    /**
     * Chooses one spelling of a number for display among the [spellings] that map to [key].
     * Spellings with more digits than the key are preferred; within the chosen pool the one
     * with the most digits wins, ties broken case-insensitively and then by exact order.
     * Falls back to the key itself when no spelling matches.
     */
    fun displaySpelling(key: String, spellings: List<String>): String {
        // An empty key is returned unchanged without looking at the spellings.
        if (key.isEmpty()) return key
        val distinct = spellings.map { it.trim() }
            .filter { it.isNotEmpty() && ContactKeyRules.canonicalKey(it) == key }
            .distinct()
        if (distinct.isEmpty()) return key
        // Spellings carrying more digits than the key (e.g. with a country code) go first.
        val keyDigits = key.count { it.isDigit() }
        // For a 7-digit key with matching spellings of 7 and 8 digits, only the 8-digit one enters
        // this list.
        val international = distinct.filter { it.count { ch -> ch.isDigit() } > keyDigits }
        // With no longer spelling the pool is every matching spelling, which then compete on digit
        // count and text order.
        val pool = international.ifEmpty { distinct }
        return pool.sortedWith(
            compareByDescending<String> { s -> s.count { it.isDigit() } }
                .thenBy { it.lowercase() }
                .thenBy { it },
        ).first()
    }

    /**
     * Builds the history from the call log: one person per number key, in order of first
     * appearance. A key known in [knownByKey] reuses that row, any other key gets a fresh row;
     * either way the display number and name are resolved from the row and the logged calls.
     * Known people flagged blocked or spam are left out.
     */
    fun readContactHistory(
        callLogs: List<CallLogEntity>,
        knownByKey: Map<String, CallerEntity>,
    ): ContactedHistory {
        // Insertion order of this set fixes the order of people in the history: first appearance
        // in the log.
        val keys = LinkedHashSet<String>()
        val phonesByKey = HashMap<String, MutableList<String>>()
        val callerNamesByKey = HashMap<String, MutableList<String>>()
        callLogs.forEach { log ->
            val key = ContactKeyRules.canonicalKey(log.phone)
            if (key.isNotEmpty()) {
                keys += key
                // The raw spelling is stored untrimmed; displaySpelling trims and filters it
                // later.
                phonesByKey.getOrPut(key) { mutableListOf() } += log.phone
                val name = log.callerName.trim()
                if (name.isNotEmpty()) {
                    callerNamesByKey.getOrPut(key) { mutableListOf() } += name
                }
            }
        }

        val people = keys.mapNotNull { key ->
            val known = knownByKey[key]
            // A blocked or spam known person is left out here, though callCountsByKey still counts
            // that key's rows.
            if (known != null && (known.isBlocked || known.isSpam)) return@mapNotNull null

            // The known row's phone competes with the logged spellings, so a longer stored
            // spelling can win over what the log shows.
            val displayNumber = displaySpelling(key, buildList {
                if (known != null) add(known.phone)
                addAll(phonesByKey[key].orEmpty())
            })

            // The known name and the logged caller names compete together; when none is usable the
            // display number serves as the name.
            val resolvedName = bestNameFor(
                key,
                buildList {
                    if (known != null) add(known.name)
                    addAll(callerNamesByKey[key].orEmpty())
                },
            ) ?: displayNumber

            (known ?: CallerEntity(phone = displayNumber, name = displayNumber))
                .copy(phone = displayNumber, name = resolvedName)
        }
        // Counts come from a second pass over the whole log, independent of which people were
        // kept.
        return ContactedHistory(people, callCountsByKey(callLogs))
    }

    /**
     * Ranks [people] by the call count of their number key in [countsByKey]. Only the first
     * person under a key is considered; people without calls are dropped unless [keepWhen]
     * keeps them.
     *
     * Order is call count (highest first), then trimmed lower-case name, then key. When
     * [topCount] is positive only that many called people are kept, followed by the kept
     * uncalled ones; otherwise everyone kept is returned. Rank is the 1-based position.
     */
    fun <T> rank(
        people: List<T>,
        countsByKey: Map<String, Int>,
        phoneOf: (T) -> String,
        nameOf: (T) -> String,
        keepWhen: (T) -> Boolean = { false },
        topCount: Int = TOP_COUNT,
    ): List<FrequentlyContacted<T>> {
        if (people.isEmpty()) return emptyList()

        val seenKeys = HashSet<String>()
        val kept = ArrayList<FrequentlyContacted<T>>(people.size)
        for (person in people) {
            val key = ContactKeyRules.canonicalKey(phoneOf(person))
            // A key is marked seen before the count check, so if the first person under a key is
            // dropped for having no calls, later people with the same key are skipped too.
            if (key.isNotEmpty() && seenKeys.add(key)) {
                val count = countsByKey[key] ?: 0
                // A key missing from countsByKey counts as 0, so that person is kept only if
                // keepWhen says so.
                if (count <= 0 && !keepWhen(person)) continue
                // Rank is a placeholder here; the final position is assigned after sorting.
                kept += FrequentlyContacted(person = person, rank = 0, callCount = count, key = key)
            }
        }

        // Equal counts fall back to the trimmed lower-case name, then to the key, so the order
        // does not depend on input order.
        kept.sortWith(
            compareByDescending<FrequentlyContacted<T>> { it.callCount }
                .thenBy { nameOf(it.person).trim().lowercase() }
                .thenBy { it.key },
        )
        val called = kept.filter { it.callCount > 0 }
        val uncalled = kept.filter { it.callCount <= 0 }
        // For example, topCount 2 with call counts 5, 3 and 1 plus one kept uncalled person gives
        // 5, 3, then the uncalled person; a topCount of 0 or less returns everyone kept.
        val ranked = if (topCount > 0) called.take(topCount) + uncalled else kept

        // Ranks are 1-based and follow the final list, so the uncalled people come right after the
        // capped called ones.
        return ranked.mapIndexed { i, entry -> entry.copy(rank = i + 1) }
    }
}
