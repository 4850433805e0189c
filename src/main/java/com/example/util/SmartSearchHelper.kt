/*
 * Ranks caller rows against a search query for contact search and for the dialer. Each row gets
 * cached T9 encodings (full name, per-word tokens, initials, cleaned and normalized phone). These
 * feed a per-list SmartIndex of digit tries and a name-prefix map, and also scoreMatch, which
 * turns a row and a query into an integer relevance. searchAndRank takes candidates from the index
 * for the local list plus an index over overlay rows, which replace local rows with the same
 * search key; it falls back to suffix or fuzzy scans when that finds nothing, then scores, sorts
 * and deduplicates. The indexes, the overlay snapshot and the last answer live in shared object
 * state guarded by indexLock and volatile fields, while rankDialerCandidates orders an already
 * chosen list by match tier.
 */
package com.example.util

import com.example.data.model.CallerEntity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SmartSearchHelper {

    /**
     * fullT9Name keeps '+' and any digits found in the name as well as keypad digits; cleanPhone
     * keeps digits and '+', while normalizedPhone is whatever PhoneNumberNormalizer returned. For
     * the name "Ann Lee" the entry holds "266533", tokens ["266", "533"] and initials "25".
     */
    data class T9Entry(
        val fullT9Name: String,
        val wordT9Tokens: List<String>,
        val initialsT9: String,
        val cleanPhone: String,
        val normalizedPhone: String
    )

    /** One row's cached T9 encodings, tagged with the name they were computed from. */
    private class T9Holder(val name: String, val entry: T9Entry)

    /**
     * Indexed by char code; a slot left as ' ' means no mapping, which getT9Digit turns into null,
     * so spaces and punctuation vanish from T9 strings. Digits map to themselves, so a name
     * containing "2+b" encodes as "2+2".
     */
    private val ASCII_T9_TABLE = CharArray(128) { ' ' }.apply {
        for (c in '0'..'9') {
            this[c.code] = c
        }
        // Stay in the ASCII range so non-Latin scripts have no T9 representation at all.
        this['a'.code] = '2'; this['b'.code] = '2'; this['c'.code] = '2'
        this['A'.code] = '2'; this['B'.code] = '2'; this['C'.code] = '2'
        this['d'.code] = '3'; this['e'.code] = '3'; this['f'.code] = '3'
        this['D'.code] = '3'; this['E'.code] = '3'; this['F'.code] = '3'
        this['g'.code] = '4'; this['h'.code] = '4'; this['i'.code] = '4'
        this['G'.code] = '4'; this['H'.code] = '4'; this['I'.code] = '4'
        this['j'.code] = '5'; this['k'.code] = '5'; this['l'.code] = '5'
        this['J'.code] = '5'; this['K'.code] = '5'; this['L'.code] = '5'
        this['m'.code] = '6'; this['n'.code] = '6'; this['o'.code] = '6'
        this['M'.code] = '6'; this['N'.code] = '6'; this['O'.code] = '6'
        this['p'.code] = '7'; this['q'.code] = '7'; this['r'.code] = '7'; this['s'.code] = '7'
        this['P'.code] = '7'; this['Q'.code] = '7'; this['R'.code] = '7'; this['S'.code] = '7'
        this['t'.code] = '8'; this['u'.code] = '8'; this['v'.code] = '8'
        this['T'.code] = '8'; this['U'.code] = '8'; this['V'.code] = '8'
        this['w'.code] = '9'; this['x'.code] = '9'; this['y'.code] = '9'; this['z'.code] = '9'
        this['W'.code] = '9'; this['X'.code] = '9'; this['Y'.code] = '9'; this['Z'.code] = '9'
        // Mapping '+' to itself keeps it in T9 strings; insertIntoTrie stops at the first
        // non-digit, so only the digits before a '+' reach the T9 trie.
        this['+'.code] = '+'
    }

    /**
     * Bounded by estimated bytes rather than entry count; the lambda is the weigher. Worked: key
     * "+15551234567" (40), name "Ann Lee" (30), fullT9Name "266533" (12), two tokens (96) and the
     * fixed 96 give 274 bytes, so the 2 MiB budget holds roughly 7,600 such rows.
     */
    private val t9Cache = RecencyBoundedCache<String, T9Holder>(T9_CACHE_BYTES) { key, holder ->
        // Estimated retained bytes of the key, the name and the T9 entry.
        textBytesOf(key) + textBytesOf(holder.name) +
            (holder.entry.fullT9Name.length.toLong() shl 1) +
            holder.entry.wordT9Tokens.size * 48L + 96L
    }

    /** Approximate retained bytes of a string: two bytes per char plus a fixed header. */
    private fun textBytesOf(text: String?): Long {
        if (text == null) return 0L
        // Example: "Ann Lee" (7 chars) weighs 7 * 2 + 16 = 30.
        return (text.length.toLong() shl 1) + 16L
    }

    /**
     * Checks the cache before normalizing, so a hit never calls PhoneNumberNormalizer; a miss
     * normalizes once and hands off to the private overload, which repeats the lookup and fills
     * the cache.
     */
    fun getOrComputeT9(caller: CallerEntity): T9Entry {
        val cached = t9Cache.get(caller.phone)
        // Keyed by phone; the name check drops entries computed before a rename.
        if (cached != null && cached.name == caller.name) {
            return cached.entry
        }
        return getOrComputeT9(caller, PhoneNumberNormalizer.normalize(caller.phone))
    }

    // Variant taking an already-normalized phone, so SmartIndex normalizes each row only once.
    private fun getOrComputeT9(caller: CallerEntity, normalizedPhone: String): T9Entry {
        // Repeated here because SmartIndex calls this overload directly, without passing through
        // the public one.
        val cached = t9Cache.get(caller.phone)
        // Keyed by phone; the name check drops entries computed before a rename.
        if (cached != null && cached.name == caller.name) {
            return cached.entry
        }

        // 1. T9 name conversion (characters without a T9 mapping are dropped)
        val fullT9Name = convertNameToT9(caller.name)

        // 2. Word tokens conversion
        val words = caller.name.split(WORD_SPLIT_REGEX)
            .filter { it.isNotBlank() }
        // A token may be empty when a word has no mapped characters; the trie inserts skip empty
        // tokens. initialsT9 below gets one digit only for each word whose first character maps.
        val wordTokens = words.map { convertNameToT9(it) }

        // 3. Initials: the T9 digit of each word's first character
        val initialsT9 = words.mapNotNull { word ->
            getT9Digit(word.getOrNull(0) ?: return@mapNotNull null)
        }.joinToString("")

        // 4. Phone with everything but digits and '+' removed
        val cleanPhone = caller.phone.replace(CLEAN_PHONE_REGEX, "")

        // Stored under the raw phone, not the normalized one, so two spellings of the same number
        // are cached separately.
        val entry = T9Entry(fullT9Name, wordTokens, initialsT9, cleanPhone, normalizedPhone)
        t9Cache.set(caller.phone, T9Holder(caller.name, entry))
        return entry
    }

    /** Maps a single character to its T9 digit, or null if it has no mapping. */
    fun getT9Digit(ch: Char): Char? {
        // Chars at or above 128 fall outside the table, so every non-ASCII letter, accented Latin
        // included, has no T9 digit.
        if (ch.code >= ASCII_T9_TABLE.size) {
            return null
        }
        // Unmapped ASCII slots hold ' ', which doubles as the no-mapping marker.
        return ASCII_T9_TABLE[ch.code].takeIf { it != ' ' }
    }

    /** Converts a full name to a T9 digit string, dropping characters without a mapping. */
    fun convertNameToT9(name: String): String {
        // Capacity equals the input length, the most the output can need, since each char yields
        // at most one digit.
        val sb = StringBuilder(name.length)
        for (char in name) {
            getT9Digit(char)?.let { sb.append(it) }
        }
        return sb.toString()
    }

    /**
     * 2 shl 20 = 2,097,152 bytes (2 MiB), the weight budget of t9Cache.
     */
    private const val T9_CACHE_BYTES = 2L shl 20
    /**
     * Same 2 MiB budget, for foldedNames.
     */
    private const val FOLDED_NAME_CACHE_BYTES = 2L shl 20
    /**
     * Marks ranking answers produced without a local index: blank queries and empty caller lists.
     */
    private const val NO_CALLERS_KEY = Long.MIN_VALUE

    /** A name lowercased with [Locale.ROOT], and its non-blank words. */
    private class FoldedName(val folded: String, val words: List<String>)

    /**
     * Each word is charged a flat 32 bytes (words.size shl 5) plus 64 per entry; "Ann Lee" folded
     * to "ann lee" with two words weighs 30 + 14 + 64 + 64 = 172.
     */
    private val foldedNames = RecencyBoundedCache<String, FoldedName>(FOLDED_NAME_CACHE_BYTES) { key, value ->
        textBytesOf(key) + (value.folded.length.toLong() shl 1) + (value.words.size.toLong() shl 5) + 64L
    }

    private fun foldedNameEntry(name: String): FoldedName {
        foldedNames.get(name)?.let { return it }
        // Locale.ROOT keeps folding independent of the device locale, so 'I' always becomes 'i'
        // rather than a dotless i; SmartIndex init folds the same way, so cached and recomputed
        // names agree.
        val folded = name.lowercase(Locale.ROOT)
        // The guard only saves work: splitting "" yields one empty string that the filter would
        // drop anyway.
        val words = if (folded.isEmpty()) {
            emptyList()
        } else {
            folded.split(WORD_SPLIT_REGEX).filter { it.isNotBlank() }
        }
        val entry = FoldedName(folded, words)
        foldedNames.set(name, entry)
        return entry
    }

    /**
     * Used wherever a lowercase name is compared, so repeated scoring of the same row reuses one
     * folded string.
     */
    private fun foldedName(name: String): String = foldedNameEntry(name).folded

    /** Jaro-Winkler similarity of [s1] and [s2], from 0.0 (no match) to 1.0 (equal). */
    fun calculateJaroWinklerSimilarity(s1: String, s2: String): Double {
        // Testing equality first also makes two empty strings score 1.0 before the empty check
        // below.
        if (s1 == s2) return 1.0
        if (s1.isEmpty() || s2.isEmpty()) return 0.0

        // Characters count as matching only within this distance of each other's position; for two
        // 6-char strings the window is 6 / 2 - 1 = 2.
        val matchDistance = maxOf(s1.length, s2.length) / 2 - 1
        // Thread-local scratch buffers avoid allocating the match flags on every call.
        val scratch = measureScratch.get()
        // Sized to the longer string; the fills below clear only the prefix each string uses, and
        // nothing past those prefixes is read.
        scratch.ensureMatches(maxOf(s1.length, s2.length))
        val s1Matches = scratch.firstMatches
        val s2Matches = scratch.secondMatches
        s1Matches.fill(false, 0, s1.length)
        s2Matches.fill(false, 0, s2.length)

        var matches = 0
        // Greedy pass: each s1 char takes the first unused equal char of s2 inside its window, and
        // a matched s2 position is never reused, so matches never exceeds the shorter length.
        for (i in s1.indices) {
            val start = maxOf(0, i - matchDistance)
            val end = minOf(i + matchDistance + 1, s2.length)
            for (j in start until end) {
                if (!s2Matches[j] && s1[i] == s2[j]) {
                    s1Matches[i] = true
                    s2Matches[j] = true
                    matches++
                    break
                }
            }
        }

        if (matches == 0) return 0.0

        // Walks the matched chars of both strings in order; each differing pair counts once, so a
        // swapped pair such as "th" against "ht" counts two halves, one transposition.
        var halfTransposes = 0
        var k = 0
        for (i in s1.indices) {
            if (s1Matches[i]) {
                // Cannot run off s2: s2Matches holds as many true flags as s1Matches, so a partner
                // always remains.
                while (!s2Matches[k]) k++
                if (s1[i] != s2[k]) {
                    halfTransposes++
                }
                k++
            }
        }

        // Worked: "martha" against "marhta" has 6 matches and 2 half-transposes, so jaro = (6/6 +
        // 6/6 + (6 - 1)/6) / 3 ≈ 0.944.
        val jaro = (matches.toDouble() / s1.length +
                matches.toDouble() / s2.length +
                (matches.toDouble() - halfTransposes.toDouble() / 2.0) / matches.toDouble()) / 3.0

        var prefixLength = 0
        // The common prefix counts at most 4 characters, so the boost closes at most 0.4 of the
        // remaining gap.
        for (i in 0 until minOf(4, minOf(s1.length, s2.length))) {
            if (s1[i] == s2[i]) {
                prefixLength++
            } else {
                break
            }
        }
        // Continuing the example, prefix "mar" gives 0.944 + 3 * 0.1 * 0.056 ≈ 0.961; the result
        // stays at or below 1.0 because the boost only closes part of the gap to 1.
        return jaro + prefixLength * 0.1 * (1.0 - jaro)
    }

    /**
     * Reusable working buffers for the Levenshtein / Jaro-Winkler measures: one
     * per-thread instance, grown on demand.
     */
    private class MeasureScratch {
        /**
         * Buffers start at 64 entries and only grow, when a longer string arrives, so each thread
         * keeps its largest size.
         */
        var previousRow = IntArray(64)
        var currentRow = IntArray(64)
        var firstMatches = BooleanArray(64)
        var secondMatches = BooleanArray(64)

        /**
         * previousRow and currentRow are always replaced together, so they share one size and
         * swapRows never mismatches them.
         */
        fun ensureRow(size: Int) {
            if (previousRow.size < size) {
                previousRow = IntArray(size)
                currentRow = IntArray(size)
            }
        }

        /**
         * Both match arrays grow together, for the same reason as the rows.
         */
        fun ensureMatches(size: Int) {
            if (firstMatches.size < size) {
                firstMatches = BooleanArray(size)
                secondMatches = BooleanArray(size)
            }
        }

        /**
         * Swapping references rather than contents makes the row just filled the previous row for
         * the next pass without copying.
         */
        fun swapRows() {
            val swap = previousRow
            previousRow = currentRow
            currentRow = swap
        }
    }

    /**
     * One instance per thread, so concurrent searches on Dispatchers.Default never share these
     * buffers.
     */
    private val measureScratch = ThreadLocal.withInitial { MeasureScratch() }

    /**
     * Two-row dynamic programming: after pass i the row holds the edit distances from the first i
     * chars of s1 to every prefix of s2, so memory is O(|s2|). Example: "johm" to "john" gives 1,
     * one substitution.
     */
    fun calculateLevenshteinDistance(s1: String, s2: String): Int {
        if (s1 == s2) return 0
        if (s1.isEmpty()) return s2.length
        if (s2.isEmpty()) return s1.length

        val scratch = measureScratch.get()
        val rowSize = s2.length + 1
        scratch.ensureRow(rowSize)
        // Row 0: turning an empty s1 prefix into the first j chars of s2 takes j insertions.
        for (j in 0 until rowSize) {
            scratch.previousRow[j] = j
        }

        for (i in 1..s1.length) {
            // Rows are swapped after each pass, so read them afresh every time.
            val previous = scratch.previousRow
            val current = scratch.currentRow
            // Column 0: reaching an empty s2 prefix takes deleting all i chars of s1.
            current[0] = i
            for (j in 1..s2.length) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                // Cheapest of deletion, insertion, and substitution or keep.
                current[j] = minOf(
                    previous[j] + 1,
                    current[j - 1] + 1,
                    previous[j - 1] + cost
                )
            }
            scratch.swapRows()
        }
        // After the last swap the final row sits in previousRow, which is why the result is read
        // there and not from currentRow.
        return scratch.previousRow[s2.length]
    }

    /**
     * Finds the case-insensitive range of [query] inside [text].
     * Returns the start and exclusive end index if found, or null otherwise.
     */
    fun findHighlightRange(text: String, query: String): Pair<Int, Int>? {
        // Blank text or a blank query returns null before searching, so an all-space query never
        // highlights.
        if (query.isBlank() || text.isBlank()) return null
        val index = text.indexOf(query, ignoreCase = true)
        return if (index >= 0) {
            // The end is the start plus the untrimmed query length; a case-insensitive match spans
            // exactly that many characters of text.
            Pair(index, index + query.length)
        } else {
            null
        }
    }

    /** True when [row] answers for [number], as decided by [CallerNameRules]. */
    fun rowAnswersFor(row: CallerEntity?, number: String): Boolean =
        CallerNameRules.rowAnswersForNumber(row?.phone, number)

    /**
     * Calculates an integer score representing the match relevance.
     * Higher score = higher relevance. Returns 0 if no match.
     */
    fun scoreMatch(caller: CallerEntity, query: String, callFrequency: Int = 0, lastCallTimestamp: Long = 0): Int {
        // Fetches or computes the row's T9 encodings through the cache and delegates to the full
        // overload.
        return scoreMatch(caller, query, callFrequency, lastCallTimestamp, getOrComputeT9(caller))
    }

    /**
     * Builds a base score from the strongest text match. Only if it is positive, it adds
     * frequency, recency, favorite, contact, verified and rating bonuses and subtracts the spam
     * penalty, then clamps the result at 0. Numeric queries are scored against the phone forms and
     * T9 encodings, all others against the folded name, tag and location.
     */
    fun scoreMatch(
        caller: CallerEntity,
        query: String,
        callFrequency: Int,
        lastCallTimestamp: Long,
        t9Entry: T9Entry
    ): Int {
        val q = query.trim()
        // A blank query is a flat 100, since this return skips the bonus block entirely.
        if (q.isBlank()) return 100

        val loweredQuery = q.lowercase(Locale.ROOT)
        // Same numeric test as findCandidates and searchAndRank, so a query is scored on phones
        // and T9 exactly when the index searched the digit tries.
        val isNumericQuery = q.all { it.isDigit() || it == '+' || it == '*' || it == '#' }
        // Computed once; it gates the tag, location, contact, rating and spam adjustments, and its
        // meaning comes from CallerNameRules.
        val representsNumber = rowAnswersFor(caller, caller.phone)

        var matchScore = 0

        if (isNumericQuery) {
            // '*' and '#' make a query numeric but are stripped from both digit forms; qWithPlus
            // keeps '+' so it can be compared against the phone's own '+'.
            val qDigits = q.filter { it.isDigit() }
            val qWithPlus = q.filter { it.isDigit() || it == '+' }
            val lowercasePhone = caller.phone.filter { it.isDigit() || it == '+' }

            // Standard number checks
            when {
                // The first tier that any of the three phone forms satisfies wins. Example: phone
                // "+1 555-123-4567" with query "1234567" is neither equal to nor a prefix of
                // "+15551234567" but is a suffix, so 1300, unless the normalized form ranks it
                // higher.
                lowercasePhone == qWithPlus || t9Entry.cleanPhone == qDigits || t9Entry.normalizedPhone == qDigits -> matchScore = 2500 // Exact
                lowercasePhone.startsWith(qWithPlus) || t9Entry.cleanPhone.startsWith(qDigits) || t9Entry.normalizedPhone.startsWith(qDigits) -> matchScore = 1800 // Prefix
                lowercasePhone.endsWith(qWithPlus) || t9Entry.cleanPhone.endsWith(qDigits) || t9Entry.normalizedPhone.endsWith(qDigits) -> matchScore = 1300 // Suffix
                lowercasePhone.contains(qWithPlus) || t9Entry.cleanPhone.contains(qDigits) || t9Entry.normalizedPhone.contains(qDigits) -> matchScore = 900 // Substring
            }

            // T9 Name Matching for numeric queries (e.g. typing '52625' to find 'Jacal')
            if (qDigits.isNotEmpty()) {
                // T9 checks run after the phone tiers and keep the larger score, so a 1300 number
                // match is lifted to 2200 if the name also spells the digits exactly. Example:
                // "Ann Lee" encodes to "266533"; query "25" matches only the initials "25", giving
                // 1600.
                if (t9Entry.fullT9Name == qDigits) {
                    matchScore = maxOf(matchScore, 2200) // Complete T9 name match
                } else if (t9Entry.fullT9Name.startsWith(qDigits)) {
                    matchScore = maxOf(matchScore, 1800) // Partial T9 name starts-with
                } else if (t9Entry.initialsT9.startsWith(qDigits)) {
                    matchScore = maxOf(matchScore, 1600) // T9 Initials start-with
                } else if (t9Entry.wordT9Tokens.any { it.startsWith(qDigits) }) {
                    matchScore = maxOf(matchScore, 1500) // T9 part of word start-with
                } else if (t9Entry.fullT9Name.contains(qDigits)) {
                    matchScore = maxOf(matchScore, 800) // T9 Substring matching
                }
            }
        } else {
            // String name matching
            val nameLower = foldedName(caller.name)

            // exact name match
            if (nameLower == loweredQuery) {
                // Only one name branch applies, tried strongest first: exact 2500, full-name
                // prefix 1800, word prefix 1500, substring 1000.
                matchScore = 2500
            }
            // prefix of full name
            else if (nameLower.startsWith(loweredQuery)) {
                matchScore = 1800
            }
            // prefix of first or last name token
            else if (foldedNameEntry(caller.name).words.any { it.startsWith(loweredQuery) }) {
                // The word prefix catches "lee" in "ann lee", where the full-name prefix test
                // fails.
                matchScore = 1500
            }
            // substring match in name
            else if (nameLower.contains(loweredQuery)) {
                matchScore = 1000
            }
            // handle optional tag or location fallback (weak matches)
            else if (representsNumber) {
                // Tag and location add only when no name test matched. A tag equal to "Unknown" is
                // ignored, while a location is ignored if it merely contains "Unknown"; when both
                // match they add 800.
                if (!caller.tag.equals("Unknown", ignoreCase = true) && caller.tag.lowercase(Locale.ROOT).contains(loweredQuery)) {
                    matchScore += 500
                }
                if (!caller.location.contains("Unknown", ignoreCase = true) && caller.location.lowercase(Locale.ROOT).contains(loweredQuery)) {
                    matchScore += 300
                }
            }

            // Jaro-Winkler / Levenshtein approximate fallback
            if (matchScore == 0 && loweredQuery.length >= 3) {
                // Also reached when the tag and location checks added nothing. Only the name's
                // first query-length + 2 chars are compared. Example: "johm" against "john s"
                // gives 0.825, under 0.85, so Levenshtein runs on "john", and distance 1 adds 550.
                val jwScore = calculateJaroWinklerSimilarity(loweredQuery, nameLower.take(loweredQuery.length + 2))
                if (jwScore >= 0.85) {
                    // At or above the threshold, similarities 0.85 to 1.0 map to 595 through 700
                    // points.
                    matchScore += (jwScore * 700).toInt()
                } else if (loweredQuery.length >= 4) {
                    val distance = calculateLevenshteinDistance(loweredQuery, nameLower.take(loweredQuery.length))
                    if (distance <= 1) {
                        matchScore += 550
                    }
                }
            }
        }

        // Bonuses only lift rows that already matched, so call history alone never makes a row
        // score.
        if (matchScore > 0) {
            // Historical frequency scaling (up to +2500 points)
            val effectiveFrequency = maxOf(callFrequency, caller.totalCallsCount)
            // 150 per call, capped at 2500: 10 calls give 1500, and 17 or more give the full 2500
            // (17 * 150 = 2550).
            val freqScore = minOf(2500, effectiveFrequency * 150)
            matchScore += freqScore

            // Recency bonus (max +800 points, decaying by 25 per day since the last call)
            if (lastCallTimestamp > 0) {
                // Whole days since the last call, truncated. Example: 3 days ago gives 800 - 75 =
                // 725; 32 or more days gives 0.
                val days = ((System.currentTimeMillis() - lastCallTimestamp) / (24 * 60 * 60 * 1000L)).toInt()
                val recencyBonus = maxOf(0, 800 - days * 25)
                matchScore += recencyBonus
            }

            // Favorite bonus
            if (caller.isFavorite) {
                matchScore += 400
            }

            // Contact / Personal bonus
            if (representsNumber && caller.isContact) {
                matchScore += 300
            }

            // Verified and strong ratings bonus
            if (caller.isVerified) {
                matchScore += 100
            }
            if (representsNumber && caller.rating >= 4.0f) {
                matchScore += 50
            }

            // Spam penalty, so spam rows rank below real matches
            if (representsNumber && caller.isSpam) {
                matchScore -= 600
            }
        }

        // A spam penalty larger than the positive total yields 0, which searchAndRank then filters
        // out like a non-match.
        return maxOf(0, matchScore)
    }

    /**
     * In-memory search index over one contact list: phone and T9 digit tries plus a
     * name-prefix map, with flat per-row text columns. Past [CONTACT_INDEX_BYTES] the
     * tries and prefix map are dropped and queries fall back to scanning the rows; if the
     * text columns alone exceed the budget they are dropped too and recomputed per read.
     */
    private class SmartIndex(val callers: List<CallerEntity>) {
        /**
         * Set once the budget is crossed; from then on every postings lookup scans the rows
         * instead of reading the tries and the map.
         */
        private var plain = false
        /**
         * When true, the four column arrays are placeholders and the *At accessors recompute each
         * value from callers.
         */
        private var textRowsDropped = false
        /**
         * One allowance shared by both passes of collectFuzzyMatches, bounding Jaro-Winkler and
         * Levenshtein work per query.
         */
        private val maxFuzzyRowsExamined = 1200
        private val phoneTrieRoot = TrieNode()
        private val t9TrieRoot = TrieNode()
        /**
         * Presized to twice the row count, at least 32, since each name contributes several prefix
         * keys.
         */
        private val namePrefixMap = HashMap<String, ArrayList<CallerEntity>>(callers.size.coerceAtLeast(16) shl 1)
        /**
         * Row-aligned with callers: index i in each column describes callers[i].
         */
        private var lowerNames: Array<String>
        private var t9Names: Array<String>
        private var cleanPhones: Array<String>
        private var searchKeys: Array<String>

        /** Estimated bytes of the flat text columns; zeroed when [dropTheTextRows] frees them. */
        private var textBytes = 0L

        /** Estimated bytes of the tries and the name-prefix map; zeroed by [dropTheAccelerators]. */
        private var acceleratorBytes = 0L

        /** Estimated retained footprint of this index in bytes. */
        var footprintBytes = 0L
            private set

        /**
         * One pass over the rows fills the columns and, until the budget is crossed, the
         * accelerators. The budget test runs after each row, so the row that crosses it is fully
         * indexed before everything is dropped.
         */
        init {
            lowerNames = Array(callers.size) { "" }
            t9Names = Array(callers.size) { "" }
            cleanPhones = Array(callers.size) { "" }
            searchKeys = Array(callers.size) { "" }
            for ((index, caller) in callers.withIndex()) {
                // One normalization pass per row, shared by the search-key column,
                // the entry's own normalizedPhone, and the phone trie insert below.
                val normalized = PhoneNumberNormalizer.normalize(caller.phone)
                // inline filter { it.isDigit() } to avoid regex overhead
                val cleanPhone = caller.phone.filter { it.isDigit() }
                val nameLower = caller.name.lowercase(Locale.ROOT)
                // Goes through the shared t9Cache, so rebuilding an index for an unchanged list
                // mostly reuses cached encodings.
                val t9Entry = getOrComputeT9(caller, normalized)

                cleanPhones[index] = cleanPhone
                // Same value searchKeyForPhone would give; the suffix and fuzzy fallbacks read it
                // back through searchKeyAt.
                searchKeys[index] = normalized.ifBlank { caller.phone.trim() }
                lowerNames[index] = nameLower
                t9Names[index] = t9Entry.fullT9Name
                // Text bytes keep accumulating after plain is set, because the columns are still
                // filled for every row.
                textBytes +=
                    textBytesOf(cleanPhone) + ROW_OVERHEAD_BYTES +
                        textBytesOf(searchKeys[index]) +
                        textBytesOf(nameLower) + textBytesOf(t9Entry.fullT9Name)

                if (plain) continue // budget exhausted; accelerators are no longer built
                // Phone trie entries: clean digits, 10-digit tail, 7-digit tail, normalized form
                if (cleanPhone.isNotEmpty()) {
                    // Example: clean digits "15551234567" are inserted whole, as the 10-digit tail
                    // "5551234567" and as the 7-digit tail "1234567", so typing a prefix of any of
                    // them reaches the row.
                    insertIntoTrie(phoneTrieRoot, cleanPhone, caller)
                    // Strip any leading country code (e.g. +1 or +91) tail to index clean 10-digit numbers
                    if (cleanPhone.length > 10) {
                        insertIntoTrie(phoneTrieRoot, cleanPhone.takeLast(10), caller)
                    }
                    // A 7- to 10-digit number also gets its 7-digit tail, so a 10-digit row is
                    // reachable from its last seven digits.
                    if (cleanPhone.length >= 7) {
                        insertIntoTrie(phoneTrieRoot, cleanPhone.takeLast(7), caller)
                    }
                }
                if (normalized.isNotEmpty() && normalized != cleanPhone) {
                    // Index the normalized form too so the same row is reachable through either spelling.
                    insertIntoTrie(phoneTrieRoot, normalized, caller)
                }
                // The T9 trie receives the full name, each word and the initials, so a row can
                // appear several times in one node; those duplicates count toward
                // MAX_NODE_POSTINGS in mergePostings.
                if (t9Entry.fullT9Name.isNotEmpty()) {
                    insertIntoTrie(t9TrieRoot, t9Entry.fullT9Name, caller)
                }
                for (token in t9Entry.wordT9Tokens) {
                    if (token.isNotEmpty()) insertIntoTrie(t9TrieRoot, token, caller)
                }
                if (t9Entry.initialsT9.isNotEmpty()) {
                    insertIntoTrie(t9TrieRoot, t9Entry.initialsT9, caller)
                }
                // name-prefix map: every prefix (up to MAX_NAME_PREFIX chars) of every
                // name token -> the rows carrying that token, in row order.
                val nameTokens = nameLower.split(WORD_SPLIT_REGEX).filter { it.isNotBlank() }
                for (token in nameTokens) {
                    // Example: token "johnathan" yields keys "j" through "johnatha"; longer
                    // queries cannot be answered from this map.
                    val prefixEnd = minOf(token.length, MAX_NAME_PREFIX)
                    for (end in 1..prefixEnd) {
                        val key = token.substring(0, end)
                        val list = namePrefixMap.getOrPut(key) { ArrayList(4) }
                        // An empty list means the key was just created, so its key text and entry
                        // overhead are charged exactly once.
                        if (list.isEmpty()) {
                            acceleratorBytes += textBytesOf(key) + PREFIX_BYTES
                        }
                        list.add(caller)
                        acceleratorBytes += POSTING_BYTES
                    }
                }

                // Past the budget, drop the tries and prefix map and answer by scanning.
                if (textBytes + acceleratorBytes > CONTACT_INDEX_BYTES) {
                    // Only the accelerators go here; the text columns keep filling for the
                    // remaining rows.
                    dropTheAccelerators()
                }
            }
            // Checked after the loop: if the columns alone exceed the budget they are freed, and
            // every later read recomputes them.
            if (textBytes > CONTACT_INDEX_BYTES) {
                dropTheTextRows()
            }
            // Counts only what survives: dropped parts contribute zero.
            footprintBytes = textBytes + acceleratorBytes
        }

        /** Text column accessors; once the columns are dropped, values are recomputed from the row. */
        private fun lowerNameAt(index: Int): String =
            if (textRowsDropped) foldedName(callers[index].name) else lowerNames[index]

        /**
         * Recomputed through t9Cache, so dropped columns cost lookups rather than storage.
         */
        private fun t9NameAt(index: Int): String =
            if (textRowsDropped) getOrComputeT9(callers[index]).fullT9Name else t9Names[index]

        /**
         * Digits only, matching the cleanPhones column, unlike T9Entry.cleanPhone, which also
         * keeps '+'.
         */
        private fun cleanPhoneAt(index: Int): String = if (textRowsDropped) {
            callers[index].phone.filter { it.isDigit() }
        } else {
            cleanPhones[index]
        }

        private fun searchKeyAt(index: Int): String =
            if (textRowsDropped) searchKeyForCaller(callers[index]) else searchKeys[index]

        /**
         * Adds [caller] to every node along the path of [digits], up to [maxDepth] digits,
         * stopping at the first non-digit.
         */
        private fun insertIntoTrie(root: TrieNode, digits: String, caller: CallerEntity, maxDepth: Int = MAX_TRIE_DEPTH) {
            var node = root
            // Depth stops at maxDepth (15), so digits past the 15th are never indexed and a longer
            // query finds no node.
            for (i in 0 until minOf(digits.length, maxDepth)) {
                val digit = digits[i]
                // A non-digit ends insertion but keeps the nodes already added, so "12+34" is
                // indexed only under "1" and "12".
                if (digit !in '0'..'9') return
                val index = digit - '0'
                node = node.children[index] ?: TrieNode().also {
                    node.children[index] = it
                    acceleratorBytes += TRIE_NODE_BYTES
                }
                // Every node on the path lists the row, so a lookup reads its answer from the last
                // node without walking descendants.
                node.callers.add(caller)
                acceleratorBytes += POSTING_BYTES
            }
        }

        /** Drops the tries and the name-prefix map; from then on postings are answered by scans. */
        private fun dropTheAccelerators() {
            // Clearing the roots detaches their subtrees; the plain flag makes init skip all
            // further inserts.
            plain = true
            phoneTrieRoot.clear()
            t9TrieRoot.clear()
            namePrefixMap.clear()
            acceleratorBytes = 0L
        }

        /** Drops the text columns; their accessors then recompute each value from the row. */
        private fun dropTheTextRows() {
            textRowsDropped = true
            // Single-element placeholders; the accessors check textRowsDropped before indexing, so
            // these are never read by row.
            lowerNames = arrayOf("")
            t9Names = arrayOf("")
            cleanPhones = arrayOf("")
            searchKeys = arrayOf("")
            textBytes = 0L
        }

        /**
         * Null when any character is a non-digit or the path stops early; otherwise the node's own
         * postings list is returned.
         */
        private fun lookupTrie(root: TrieNode?, queryDigits: String): List<CallerEntity>? {
            var node = root ?: return null
            for (ch in queryDigits) {
                if (ch !in '0'..'9') return null
                node = node.children[ch - '0'] ?: return null
            }
            return node.callers
        }

        private fun phonePostingsFor(digits: String): List<CallerEntity>? {
            return if (plain) plainPhonePostings(digits) else lookupTrie(phoneTrieRoot, digits)
        }

        private fun t9PostingsFor(digits: String): List<CallerEntity>? {
            return if (plain) plainT9Postings(digits) else lookupTrie(t9TrieRoot, digits)
        }

        private fun namePostings(prefix: String): List<CallerEntity> {
            // A missing key gives an empty list while the digit lookups give null; mergePostings
            // treats both as no postings.
            return if (plain) plainNamePostings(prefix) else (namePrefixMap[prefix] ?: emptyList())
        }

        /**
         * Phone postings by scan, used once the trie is dropped: a row is listed once per
         * indexed phone form (clean digits, 10- and 7-digit tails, normalized form) that
         * starts with [digits].
         */
        private fun plainPhonePostings(digits: String): List<CallerEntity>? {
            // Same limits as the trie: empty or over-depth queries have no node there, so they
            // return null here too.
            if (digits.isEmpty() || digits.length > MAX_TRIE_DEPTH) return null
            val postings = ArrayList<CallerEntity>()
            for (index in callers.indices) {
                val caller = callers[index]
                val clean = cleanPhoneAt(index)
                // Normalized afresh per row on every call, since no normalized column is kept.
                val normalized = PhoneNumberNormalizer.normalize(caller.phone)
                var hits = 0
                // Counting each indexed form separately reproduces the duplicate postings the trie
                // would hold, so the MAX_NODE_POSTINGS cap cuts off at the same point in either
                // mode.
                if (clean.startsWith(digits)) hits++
                if (clean.length > 10 && clean.takeLast(10).startsWith(digits)) hits++
                if (clean.length >= 7 && clean.takeLast(7).startsWith(digits)) hits++
                if (normalized.isNotEmpty() && normalized != clean && normalized.startsWith(digits)) hits++
                repeat(hits) { postings.add(caller) }
            }
            // Empty becomes null, matching lookupTrie's answer for a missing node.
            return postings.ifEmpty { null }
        }

        /**
         * T9 postings by scan, used once the trie is dropped: a row is listed once per T9
         * form (full name, each word, initials) that starts with [digits].
         */
        private fun plainT9Postings(digits: String): List<CallerEntity>? {
            if (digits.isEmpty() || digits.length > MAX_TRIE_DEPTH) return null
            val postings = ArrayList<CallerEntity>()
            for (caller in callers) {
                // Uses the public overload, which hits t9Cache for rows encoded when the index was
                // built.
                val t9 = getOrComputeT9(caller)
                var hits = 0
                if (t9.fullT9Name.isNotEmpty() && t9.fullT9Name.startsWith(digits)) hits++
                for (token in t9.wordT9Tokens) {
                    if (token.isNotEmpty() && token.startsWith(digits)) hits++
                }
                if (t9.initialsT9.isNotEmpty() && t9.initialsT9.startsWith(digits)) hits++
                if (hits > 0) repeat(hits) { postings.add(caller) }
            }
            return postings.ifEmpty { null }
        }

        /** Name postings by scan: rows with a name word starting with [prefix]. */
        private fun plainNamePostings(prefix: String): List<CallerEntity> {
            // Keys longer than MAX_NAME_PREFIX never exist in the map, so they answer empty here
            // as well.
            if (prefix.isEmpty() || prefix.length > MAX_NAME_PREFIX) return emptyList()
            val postings = ArrayList<CallerEntity>()
            for (index in callers.indices) {
                if (hasWordStartingWith(lowerNameAt(index), prefix)) postings.add(callers[index])
            }
            return postings
        }

        /**
         * Scans words in place without splitting, treating whitespace, comma, period, underscore
         * and hyphen as separators.
         */
        private fun hasWordStartingWith(lower: String, prefix: String): Boolean {
            var start = 0
            while (start < lower.length) {
                while (start < lower.length && isWordMark(lower[start])) {
                    start++
                }
                if (start >= lower.length) break
                var end = start
                while (end < lower.length && !isWordMark(lower[end])) {
                    end++
                }
                // A word shorter than the prefix cannot match, so regionMatches is tried only when
                // it can succeed.
                if (end - start >= prefix.length && lower.regionMatches(start, prefix, 0, prefix.length)) {
                    return true
                }
                // Jumps past the word; the outer loop then skips the separators that follow it.
                start = end
            }
            return false
        }

        private fun isWordMark(c: Char): Boolean = c.isWhitespace() || c == ',' || c == '.' || c == '_' || c == '-'

        /** Adds rows whose lowercased name contains [query] as a fragment (3+ chars), skipping overlay keys. */
        private fun mergeFragmentMatches(into: MutableSet<CallerEntity>, query: String, overlayKeys: Set<String>) {
            val lowerQuery = query.trim().lowercase(Locale.ROOT)
            // Queries under 3 chars add nothing here.
            if (lowerQuery.length < 3) return
            for (index in callers.indices) {
                val caller = callers[index]
                // The overlay's own scan passes an empty set, so only local rows defer to overlay
                // keys.
                if (overlayKeys.isNotEmpty() && searchKeyForCaller(caller) in overlayKeys) continue
                if (DialerSearchRules.containsFragmentIn(lowerNameAt(index), lowerQuery)) into.add(caller)
            }
        }

        /** Adds rows whose full T9 name contains [query] (3+ digits), skipping overlay keys. */
        private fun mergeT9FragmentMatches(into: MutableSet<CallerEntity>, query: String, overlayKeys: Set<String>) {
            if (query.length < 3) return
            for (index in callers.indices) {
                val caller = callers[index]
                if (overlayKeys.isNotEmpty() && searchKeyForCaller(caller) in overlayKeys) continue
                // Plain substring test on the full T9 name; word tokens and initials are not
                // consulted.
                if (query in t9NameAt(index)) into.add(caller)
            }
        }

        /**
         * Adds overlay postings first, then local postings whose key the overlay does not
         * replace, stopping after [cap] postings.
         */
        private fun mergePostings(
            into: MutableSet<CallerEntity>,
            localPostings: List<CallerEntity>?,
            overlayPostings: List<CallerEntity>?,
            overlayKeys: Set<String>,
            cap: Int
        ) {
            // Overlay postings go first and are never filtered, since overlay rows take the place
            // of local rows with the same key.
            if (localPostings == null && overlayPostings == null) return
            var merged = 0
            if (overlayPostings != null) {
                for (caller in overlayPostings) {
                    into.add(caller)
                    // The cap counts postings, duplicates included, not distinct rows added; with
                    // a cap of Int.MAX_VALUE nothing is cut.
                    if (++merged >= cap) return
                }
            }
            if (localPostings != null) {
                for (caller in localPostings) {
                    // Each local posting's key is recomputed through the normalizer.
                    if (overlayKeys.isNotEmpty() && searchKeyForCaller(caller) in overlayKeys) continue
                    into.add(caller)
                    if (++merged >= cap) return
                }
            }
        }

        /**
         * The rows that could match [query], from this index and the [overlay] index.
         * Local rows whose key is in [overlayKeys] are left to the overlay.
         */
        fun findCandidates(query: String, overlay: SmartIndex?, overlayKeys: Set<String>): Set<CallerEntity> {
            val q = query.trim()
            if (q.isBlank()) return emptySet()

            val isNumericQuery = q.all { it.isDigit() || it == '+' || it == '*' || it == '#' }
            // Insertion-ordered, so results keep the order postings arrived in: overlay before
            // local, and phone before T9.
            val results = LinkedHashSet<CallerEntity>(128)

            fun mergePhone(digits: String) {
                mergePostings(
                    results, phonePostingsFor(digits), overlay?.phonePostingsFor(digits),
                    overlayKeys, MAX_NODE_POSTINGS
                )
            }

            fun mergeT9(digits: String) {
                mergePostings(
                    results, t9PostingsFor(digits), overlay?.t9PostingsFor(digits),
                    overlayKeys, MAX_NODE_POSTINGS
                )
            }

            if (isNumericQuery) {
                val qDigits = q.filter { it.isDigit() }

                if (qDigits.isNotEmpty()) {
                    // Phone and T9 postings are merged for the same digits, because a digit query
                    // may be a number or a keypad-spelled name.
                    mergePhone(qDigits)

                    // T9 Name Matching trie lookup
                    mergeT9(qDigits)

                    // Handle number stripping of prefix country code (e.g. typing '5551234567' to find '+15551234567')
                    if (qDigits.length > 10) {
                        // Example: "15551234567" (11 digits) also looks up "5551234567", reaching
                        // rows stored without the leading digit. A query of exactly 10 digits
                        // takes neither tail lookup.
                        mergePhone(qDigits.takeLast(10))
                    }
                    if (qDigits.length in 7..9) {
                        // 7 to 9 digits also look up their last seven, matching the 7-digit tails
                        // inserted at build time.
                        mergePhone(qDigits.takeLast(7))
                    }

                    // Nothing found by prefix: look for the digits anywhere in the T9 names
                    if (results.isEmpty()) {
                        // Runs only when every prefix lookup came back empty; the overlay is
                        // scanned first, with no exclusions.
                        overlay?.mergeT9FragmentMatches(results, qDigits, emptySet())
                        mergeT9FragmentMatches(results, qDigits, overlayKeys)
                    }
                }
            } else {
                val lowerQ = q.lowercase(Locale.ROOT)
                // The whole query comes first, but it can only hit when it is a single word of at
                // most 8 chars, since keys are prefixes of one word.
                mergePostings(
                    results, namePostings(lowerQ), overlay?.namePostings(lowerQ),
                    overlayKeys, Int.MAX_VALUE
                )

                // Look up each word of the query as well
                val tokens = lowerQ.split(WORD_SPLIT_REGEX).filter { it.isNotBlank() }
                // Per-word lookups let "ann le" find rows through "ann" or through "le"; results
                // are the union, not rows matching all words.
                for (token in tokens) {
                    mergePostings(
                        results, namePostings(token), overlay?.namePostings(token),
                        overlayKeys, Int.MAX_VALUE
                    )
                }

                // Nothing found by prefix: look for the query as a fragment of the names
                if (results.isEmpty()) {
                    overlay?.mergeFragmentMatches(results, lowerQ, emptySet())
                    mergeFragmentMatches(results, lowerQ, overlayKeys)
                }
            }

            // May be empty, in which case searchAndRank tries the suffix or fuzzy fallback.
            return results
        }

        /** Digit-tail fallback for dialer queries [findCandidates] cannot answer. */
        fun collectSuffixMatches(cleanDigits: String, suffix7: String, overlayKeys: Set<String>, into: MutableList<CallerEntity>, limit: Int) {
            // Example: query "15551234567" has suffix7 "1234567", and a row "5551234567" ends with
            // it. The second test adds rows with fewer than seven digits that the query ends with,
            // such as "34567".
            for (index in callers.indices) {
                // Checked before each row, so the limit includes whatever the overlay scan already
                // put into into.
                if (into.size >= limit) break
                if (overlayKeys.isNotEmpty() && searchKeyAt(index) in overlayKeys) continue
                val clean = cleanPhoneAt(index)
                if (clean.endsWith(suffix7) || cleanDigits.endsWith(clean.takeLast(7))) {
                    into.add(callers[index])
                }
            }
        }

        fun collectFuzzyMatches(query: String, overlayKeys: Set<String>, into: MutableList<CallerEntity>, limit: Int) {
            if (query.length < 3) return
            var attempted = 0
            // Names starting with the query's first letter are tried first, then the rest,
            // examining at most maxFuzzyRowsExamined rows in total.
            for (index in callers.indices) {
                // Both passes check the shared attempted counter, so rows examined in the first
                // pass use up the second pass's allowance.
                if (attempted >= maxFuzzyRowsExamined || into.size >= limit) return
                val loweredName = lowerNameAt(index)
                // First pass: only names whose first char equals the query's; empty names are left
                // to the second pass.
                if (loweredName.isEmpty() || loweredName[0] != query[0]) continue
                if (overlayKeys.isNotEmpty() && searchKeyAt(index) in overlayKeys) continue
                attempted++
                if (isFuzzyNameMatch(query, loweredName)) into.add(callers[index])
            }
            for (index in callers.indices) {
                if (attempted >= maxFuzzyRowsExamined || into.size >= limit) return
                val loweredName = lowerNameAt(index)
                // Skips exactly the rows the first pass looked at, so no row is tried twice.
                if (loweredName.isNotEmpty() && loweredName[0] == query[0]) continue
                if (overlayKeys.isNotEmpty() && searchKeyAt(index) in overlayKeys) continue
                attempted++
                if (isFuzzyNameMatch(query, loweredName)) into.add(callers[index])
            }
        }
    }

    private class TrieNode {
        /**
         * One slot per digit, indexed by digit - '0'.
         */
        val children = arrayOfNulls<TrieNode>(10)
        /**
         * Rows whose indexed strings pass through this node, possibly repeated.
         */
        val callers = ArrayList<CallerEntity>(4)

        fun clear() {
            for (childIndex in children.indices) {
                children[childIndex] = null
            }
            callers.clear()
        }
    }

    /**
     * source is the list identity this index answers for; key lets a different list with equal
     * hash content reuse the index without a rebuild.
     */
    private class CachedIndex(val index: SmartIndex, val key: Long, val source: List<CallerEntity>)

    /**
     * True when [nameLower]'s start is close to [query]: Jaro-Winkler of at least 0.85, or
     * for 4+ char queries a Levenshtein distance of at most 1.
     */
    private fun isFuzzyNameMatch(query: String, nameLower: String): Boolean {
        /**
         * Same thresholds and slicing as the approximate fallback in scoreMatch, so a row accepted
         * here also gets a positive base score there.
         */
        if (calculateJaroWinklerSimilarity(query, nameLower.take(query.length + 2)) >= 0.85) {
            return true
        }
        return query.length >= 4 &&
            calculateLevenshteinDistance(query, nameLower.take(query.length)) <= 1
    }

    /** [SmartIndex] footprint budget; past it the index falls back to scanning. */
    private const val CONTACT_INDEX_BYTES = 20L shl 20

    /** Row limit of the suffix and fuzzy fallbacks in [searchAndRank]. */
    private const val MAX_FALLBACK_ROWS = 20

    /**
     * Deepest trie level, and also the longest digit string the plain scans accept.
     */
    private const val MAX_TRIE_DEPTH = 15
    /**
     * Cap on postings merged per digit lookup, shared by the overlay and local postings.
     */
    private const val MAX_NODE_POSTINGS = 200

    /** Longest name prefix kept as a key in the name-prefix map. */
    private const val MAX_NAME_PREFIX = 8

    /** Estimated bytes of one trie node. */
    private const val TRIE_NODE_BYTES = 144L

    /** Estimated bytes of one posting reference. */
    private const val POSTING_BYTES = 8L

    /** Estimated bytes of a name-prefix map entry besides its key text and postings. */
    private const val PREFIX_BYTES = 112L

    /** Fixed estimated bytes per indexed row, besides its string payloads. */
    private const val ROW_OVERHEAD_BYTES = 64L

    /** Separators between name words. */
    private val WORD_SPLIT_REGEX = Regex("[\\s,._-]+")
    /**
     * Keeps digits and '+'; used for T9Entry.cleanPhone.
     */
    private val CLEAN_PHONE_REGEX = Regex("[^0-9+]")

    // Concurrent caches
    private var localIndexCache: CachedIndex? = null
    @Volatile private var overlayIndexCache: CachedIndex? = null
    @Volatile private var overlaySnapshotCache: OverlaySnapshot? = null
    /**
     * Guards the construction of both indexes, so concurrent searches build at most one index at a
     * time.
     */
    private val indexLock = Any()

    // Number of contact index builds; incremented under `synchronized(indexLock)`.
    @Volatile private var contactIndexBuilds = 0L

    /**
     * Counts only local builds in getOrBuildIndex; overlay builds and reuse by key leave it
     * unchanged.
     */
    val contactIndexBuildCount: Long get() = contactIndexBuilds

    /** Estimated retained footprint of the active local contact-search index. */
    val contactIndexFootprintBytes: Long get() = localIndexCache?.index?.footprintBytes ?: 0L

    /** Footprint budget of a contact-search index. */
    val contactIndexBytes: Long get() = CONTACT_INDEX_BYTES

    /**
     * rows is the overlay deduplicated by search key, keys is their key set, and contentKey is the
     * indexKey of the original overlay list.
     */
    private class OverlaySnapshot(
        val rows: List<CallerEntity>,
        val keys: Set<String>,
        val contentKey: Long
    )

    /**
     * Shared snapshot for an empty overlay list, with content key 0.
     */
    private val EMPTY_OVERLAY = OverlaySnapshot(emptyList(), emptySet(), 0L)
    /**
     * Built only when a search has overlay rows but no local rows, giving findCandidates a
     * receiver whose own postings are empty.
     */
    private val emptyIndex by lazy { SmartIndex(emptyList()) }

    /**
     * Ties a cached result to the query, the list identity or hash key, the overlay content and
     * the identities of both maps.
     */
    private class RankingAnswer(
        val query: String,
        val callers: List<CallerEntity>,
        val callersKey: Long,
        val overlayKey: Long,
        val frequencyMap: Map<String, Int>,
        val recencyMap: Map<String, Long>,
        val result: List<CallerEntity>
    )

    /** Last [searchAndRank] answer, returned again when the same inputs repeat. */
    @Volatile
    private var lastRanking: RankingAnswer? = null

    /** FNV-style hash over the callers' hash codes, in list order. */
    private fun indexKey(callers: List<CallerEntity>): Long {
        // Long arithmetic wraps on overflow, so only the low 64 bits are kept; the key depends on
        // row order as well as on the hash codes.
        var hash = 0xcbf29ce484222325uL.toLong()
        for (caller in callers) {
            hash = (hash xor caller.hashCode().toLong()) * 0x100000001b3L
        }
        return hash
    }

    /**
     * Double-checked: an identity hit without locking, then the same check under indexLock. A
     * different list with the same indexKey reuses the built index and only replaces the source
     * reference, so the next call with that list takes the fast path.
     */
    private fun getOrBuildIndex(callers: List<CallerEntity>): CachedIndex {
        val local = localIndexCache
        if (local != null && local.source === callers) return local

        synchronized(indexLock) {
            val synchronizedLocal = localIndexCache
            if (synchronizedLocal != null && synchronizedLocal.source === callers) {
                return synchronizedLocal
            }
            val key = indexKey(callers)
            val cachedIndex = if (synchronizedLocal != null && synchronizedLocal.key == key) {
                CachedIndex(synchronizedLocal.index, key, callers).also {
                    localIndexCache = it
                }
            } else {
                val newIndex = SmartIndex(callers)
                // Incremented while holding indexLock, so concurrent builds cannot lose a count.
                contactIndexBuilds++
                CachedIndex(newIndex, key, callers).also {
                    localIndexCache = it
                }
            }
            return cachedIndex
        }
    }

    /**
     * Same double-checked scheme as getOrBuildIndex, applied to the overlay index.
     */
    private fun getOrBuildOverlayIndex(callers: List<CallerEntity>): SmartIndex {
        val cached = overlayIndexCache
        if (cached != null && cached.source === callers) return cached.index

        synchronized(indexLock) {
            val synchronizedSource = overlayIndexCache
            if (synchronizedSource != null && synchronizedSource.source === callers) {
                return synchronizedSource.index
            }
            val key = indexKey(callers)
            if (synchronizedSource == null || synchronizedSource.key != key) {
                val newIndex = SmartIndex(callers)
                overlayIndexCache = CachedIndex(newIndex, key, callers)
                return newIndex
            }
            overlayIndexCache = CachedIndex(synchronizedSource.index, key, callers)
            return synchronizedSource.index
        }
    }

    /**
     * The normalized form when the normalizer returns non-blank text, otherwise the trimmed raw
     * phone; overlay replacement and result deduplication both compare these keys.
     */
    fun searchKeyForPhone(phone: String): String {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        return if (normalized.isNotBlank()) normalized else phone.trim()
    }

    fun searchKeyForCaller(caller: CallerEntity): String {
        return searchKeyForPhone(caller.phone)
    }

    /**
     * Overlay rows first, then local rows whose key the overlay lacks; an empty overlay returns
     * the original list as is.
     */
    private fun mergedCallers(
        callers: List<CallerEntity>,
        overlay: List<CallerEntity>,
        overlayKeys: Set<String>
    ): List<CallerEntity> {
        if (overlay.isEmpty()) return callers
        val overlayCovered = ArrayList<CallerEntity>(overlay.size + callers.size)
        overlayCovered.addAll(overlay)
        for (row in callers) {
            if (overlayKeys.isEmpty() || searchKeyForCaller(row) !in overlayKeys) {
                overlayCovered.add(row)
            }
        }
        return overlayCovered
    }

    /**
     * Searches and ranks contacts based on call frequency, recency, name matching, and text scores.
     * Returns a sorted, distinct list with highest relevance at top.
     */
    fun searchAndRank(
        callers: List<CallerEntity>,
        query: String,
        frequencyMap: Map<String, Int> = emptyMap(),
        recencyMap: Map<String, Long> = emptyMap(),
        overlayCallers: List<CallerEntity> = emptyList()
    ): List<CallerEntity> {
        // The trimmed query is the cache key, so " ann" and "ann" share one cached answer.
        val q = query.trim()
        val overlaySnapshot = getOrBuildOverlaySnapshot(overlayCallers)
        val overlayRows = overlaySnapshot.rows
        val overlayKeys = overlaySnapshot.keys
        val remembered = lastRanking
        // Maps are matched by identity, so a fresh but equal map misses the cache.
        val hit = remembered?.takeIf {
            it.query == q && it.overlayKey == overlaySnapshot.contentKey &&
                it.frequencyMap === frequencyMap && it.recencyMap === recencyMap
        }
        // Same list instance: the answer is returned before any index work.
        if (hit != null && hit.callers === callers) return hit.result
        // Returns every row, local plus overlay rows not replaced, sorted without scoring or an
        // index. Booleans sort descending, so favorites and then contacts come first at equal
        // frequency and recency.
        if (q.isBlank()) {
            // No query -> order every caller by frequency, recency, favorite and contact status.
            val sorted = mergedCallers(callers, overlayRows, overlayKeys)
                .map { it.prepare(frequencyMap, recencyMap) }
                .sortedWith(
                    compareByDescending<RankedCaller> { it.frequency }
                        .thenByDescending { it.recency }
                        .thenByDescending { it.isFavorite }
                        .thenByDescending { it.isContact }
                        .thenBy { it.lowerName }
                )
                .distinctBy { it.key }
                .map { it.caller }
            // Stored with NO_CALLERS_KEY, so only the identity check above can reuse it.
            lastRanking = RankingAnswer(
                q, callers, NO_CALLERS_KEY, overlaySnapshot.contentKey, frequencyMap, recencyMap, sorted
            )
            return sorted
        }
        if (callers.isEmpty() && overlayRows.isEmpty()) return emptyList()

        // An empty local list skips index building, and emptyIndex stands in so overlay rows can
        // still be found.
        val cached = if (callers.isEmpty()) null else getOrBuildIndex(callers)
        val index = cached?.index ?: emptyIndex
        // A different list instance with the same content key still reuses the cached answer once
        // the index lookup has produced its key.
        hit?.let { if (it.callersKey == cached?.key ?: NO_CALLERS_KEY) return it.result }

        val overlayIndex = if (overlayRows.isEmpty()) null else {
            getOrBuildOverlayIndex(overlayRows)
        }

        var candidates = index.findCandidates(q, overlayIndex, overlayKeys)

        // Fallbacks run only when the index found nothing: a fuzzy name scan for text queries of
        // 3+ chars, and a digit-tail scan for numeric queries of 7+ digits.
        if (candidates.isEmpty()) {
            val isNumericQuery = q.all { it.isDigit() || it == '+' || it == '*' || it == '#' }
            if (!isNumericQuery) {
                if (q.length >= 3) {
                    val lowerQ = q.lowercase(Locale.ROOT)
                    // The overlay is scanned first, with no exclusions, and both scans fill one
                    // list, so MAX_FALLBACK_ROWS caps their total at 20.
                    candidates = buildList(MAX_FALLBACK_ROWS) {
                        overlayIndex?.collectFuzzyMatches(lowerQ, emptySet(), this, MAX_FALLBACK_ROWS)
                        index.collectFuzzyMatches(lowerQ, overlayKeys, this, MAX_FALLBACK_ROWS)
                    }.toSet()
                }
            } else {
                val qDigits = q.filter { it.isDigit() }
                // Too few digits for a suffix match otherwise
                if (qDigits.length >= 7) {
                    val qSuffixBase = qDigits.takeLast(7)
                    candidates = buildList(MAX_FALLBACK_ROWS) {
                        overlayIndex?.collectSuffixMatches(qDigits, qSuffixBase, emptySet(), this, MAX_FALLBACK_ROWS)
                        index.collectSuffixMatches(
                            cleanDigits = qDigits,
                            suffix7 = qSuffixBase,
                            overlayKeys = overlayKeys,
                            into = this,
                            limit = MAX_FALLBACK_ROWS
                        )
                    }.toSet()
                }
            }
        }

        if (candidates.isEmpty()) return emptyList()

        // Scores each candidate and drops zeros; ties fall to frequency, recency, then normalized
        // phone. After sorting, distinctBy keeps the best-ranked row per key before the cut to
        // 100.
        val scored = candidates.asSequence()
            .map { caller ->
                val prepared = caller.prepare(frequencyMap, recencyMap)
                // Frequency and recency come from the maps via prepare, but scoreMatch still
                // raises frequency to totalCallsCount when that is higher.
                val score = scoreMatch(
                    caller,
                    q,
                    callFrequency = prepared.frequency,
                    lastCallTimestamp = prepared.recency,
                    t9Entry = getOrComputeT9(caller)
                )
                prepared to score
            }
            .filter { it.second > 0 }
            .sortedWith(
                compareByDescending<Pair<RankedCaller, Int>> { it.second }
                    .thenByDescending { it.first.frequency }
                    .thenByDescending { it.first.recency }
                    .thenBy { it.first.normalizedPhone }
            )
            .map { it.first }
            .distinctBy { it.key }
            .take(100)
            .map { it.caller }
            .toList()

        // Cached with the index key, so an equal-content list instance can reuse this answer at
        // the key check.
        lastRanking = RankingAnswer(
            q, callers, cached?.key ?: NO_CALLERS_KEY, overlaySnapshot.contentKey,
            frequencyMap, recencyMap, scored
        )
        return scored
    }

    /** Builds the contact index for [callers] ahead of the first query. */
    fun prewarm(callers: List<CallerEntity>) {
        // Empty lists are skipped because searches never build an index for them.
        if (callers.isEmpty()) return
        getOrBuildIndex(callers)
    }

    suspend fun searchAndRankAsync(
        callers: List<CallerEntity>,
        query: String,
        frequencyMap: Map<String, Int> = emptyMap(),
        recencyMap: Map<String, Long> = emptyMap(),
        overlayCallers: List<CallerEntity> = emptyList()
    ): List<CallerEntity> = withContext(Dispatchers.Default) {
        // Moves the synchronous search off the caller's thread; the shared caches rely on
        // indexLock and the volatile fields for concurrent calls.
        searchAndRank(callers, query, frequencyMap, recencyMap, overlayCallers)
    }

    /**
     * Per-search view of a row: map lookups and name folding are done once, before sorting.
     */
    private class RankedCaller(
        val caller: CallerEntity,
        val normalizedPhone: String,
        val key: String,
        val frequency: Int,
        val recency: Long,
        val lowerName: String
    ) {
        val isFavorite get() = caller.isFavorite
        val isContact get() = caller.isContact
    }

    /**
     * The snapshot is rebuilt only when the overlay's indexKey changes; otherwise the cached one
     * is returned, even for a new list instance.
     */
    private fun getOrBuildOverlaySnapshot(overlayCallers: List<CallerEntity>): OverlaySnapshot {
        if (overlayCallers.isEmpty()) return EMPTY_OVERLAY
        val overlayKey = indexKey(overlayCallers)
        overlaySnapshotCache?.takeIf { it.contentKey == overlayKey }?.let { return it }
        // The first row per search key wins, and later duplicates are dropped before indexing.
        val projection = overlayCallers.distinctBy { searchKeyForCaller(it) }
        return OverlaySnapshot(
            rows = projection,
            keys = projection.mapTo(HashSet(overlayCallers.size shl 1)) { searchKeyForCaller(it) },
            contentKey = overlayKey
        ).also { overlaySnapshotCache = it }
    }

    /**
     * Frequency is looked up by normalized phone, then raw phone, then falls back to
     * totalCallsCount; recency goes the same way but falls back to 0.
     */
    private fun CallerEntity.prepare(frequencyMap: Map<String, Int>, recencyMap: Map<String, Long>): RankedCaller {
        val normalized = PhoneNumberNormalizer.normalize(phone)
        val key = normalized.ifBlank { phone.trim() }
        return RankedCaller(
            caller = this,
            normalizedPhone = normalized,
            key = key,
            frequency = frequencyMap[normalized] ?: frequencyMap[phone] ?: totalCallsCount,
            recency = recencyMap[normalized] ?: recencyMap[phone] ?: 0L,
            lowerName = foldedName(name)
        )
    }

    /**
     * Orders a candidate list without filtering it: every row is kept, matched rows are grouped
     * and tiered, and unmatched rows go last.
     */
    fun rankDialerCandidates(query: String, candidates: List<CallerEntity>, frequentKeys: Set<String> = emptySet()): List<CallerEntity> {
        if (candidates.isEmpty()) return emptyList()
        val q = query.trim()
        // A blank query returns a copy in input order.
        if (q.isBlank()) return candidates.toList()
        val lowerQuery = foldedName(q)
        // Letters and digits only, then keypad encoding: "Ann 2" becomes "2662".
        val t9Query = convertNameToT9(buildString {
            q.forEach { if (it.isLetter() || it.isDigit()) append(it) }
        })
        val digits = buildString {
            q.forEach { if (it.isDigit()) append(it) }
        }
        // Numeric means at least one digit and no letters, so "+1 555" qualifies but "555a" does
        // not.
        val isNumericQuery = digits.isNotEmpty() && q.none { it.isLetter() }
        val normalizedQuery = if (isNumericQuery) searchKeyForPhone(q) else ""

        return candidates
            .mapIndexed { position, caller ->
                val t9 = getOrComputeT9(caller)
                val lowerName = foldedName(caller.name)
                val rawPhone = t9.normalizedPhone
                val tier = when {
                    // Tiers are tried in order and the first hit wins; an exact-number hit needs
                    // the row's normalized phone to equal the query's search key.
                    isNumericQuery && rawPhone.isNotBlank() && rawPhone == normalizedQuery -> TIER_EXACT_NUMBER
                    lowerName == lowerQuery -> TIER_EXACT_NAME
                    lowerName.startsWith(lowerQuery) -> TIER_NAME_PREFIX
                    t9Query.isNotEmpty() && t9.fullT9Name.startsWith(t9Query) -> TIER_T9_PREFIX
                    lowerName.contains(lowerQuery) -> TIER_SUBSTRING
                    // A digit substring also lands in the substring tier, after all the name-based
                    // tiers.
                    isNumericQuery && rawPhone.isNotBlank() && (rawPhone.contains(digits) || rawPhone.contains(normalizedQuery)) -> TIER_SUBSTRING
                    else -> TIER_NO_MATCH
                }
                // Canonical keys are computed only when frequentKeys is non-empty; otherwise every
                // matched row falls into GROUP_OTHER.
                val numberKey = if (frequentKeys.isEmpty()) "" else PhoneNumberNormalizer.canonicalKey(caller.phone)
                val group = when {
                    tier == TIER_NO_MATCH -> GROUP_NO_MATCH
                    numberKey.isNotBlank() && numberKey in frequentKeys -> GROUP_FREQUENT
                    else -> GROUP_OTHER
                }
                RankedDialerCandidate(
                    caller = caller,
                    tier = tier,
                    group = group,
                    frequency = caller.totalCallsCount,
                    recency = 0L,
                    foldedName = lowerName,
                    numberKey = rawPhone,
                    position = position
                )
            }
            .sortedWith(DialerCandidateOrder)
            .map { it.caller }
    }

    private class RankedDialerCandidate(
        val caller: CallerEntity,
        val tier: Int,
        val group: Int,
        val frequency: Int,
        val recency: Long,
        val foldedName: String,
        val numberKey: String,
        val position: Int
    )

    /**
     * Groups come first: frequent, then other, then no match. Unmatched rows compare only by
     * position, so they keep input order. Matched rows then go by tier ascending, higher
     * frequency, later recency, name, number key, and finally position.
     */
    private val DialerCandidateOrder = Comparator<RankedDialerCandidate> { left, right ->
        when {
            left.group != right.group -> left.group.compareTo(right.group)
            left.group == GROUP_NO_MATCH -> left.position.compareTo(right.position)
            left.tier != right.tier -> left.tier.compareTo(right.tier)
            left.frequency != right.frequency -> right.frequency.compareTo(left.frequency)
            left.recency != right.recency -> right.recency.compareTo(left.recency)
            left.foldedName != right.foldedName -> left.foldedName.compareTo(right.foldedName)
            left.numberKey != right.numberKey -> left.numberKey.compareTo(right.numberKey)
            else -> left.position.compareTo(right.position)
        }
    }

    /**
     * Lower tier and group values sort first.
     */
    private const val TIER_EXACT_NUMBER = 0
    private const val TIER_EXACT_NAME = 1
    private const val TIER_NAME_PREFIX = 2
    private const val TIER_T9_PREFIX = 3
    private const val TIER_SUBSTRING = 4
    private const val TIER_NO_MATCH = 5
    private const val GROUP_FREQUENT = 0
    private const val GROUP_OTHER = 1
    private const val GROUP_NO_MATCH = 2
}
