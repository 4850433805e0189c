/*
 * Turns a spoken voice-command phrase into either a digit string or a cleaned name, then ranks
 * caller records against it to pick one call target or a list of matches. Both finders run the
 * query through normalizeSpokenQuery, split it into words and score each candidate by tier: exact,
 * name prefix, word overlap, then substring. Frequent phones and saved contacts add small bonuses.
 * findBestContactMatch tries a preferred subset before all candidates, while
 * findAllMatchingContacts keeps every hit of at least 250, one per normalized phone. A separate
 * query reads recently updated phone rows from the contacts provider, and the object keeps no
 * state, so calls need no set order.
 */
package com.example.util

import android.content.Context
import android.provider.ContactsContract
import com.example.data.model.CallerEntity

object VoiceCallingHelper {

    /**
     * Normalizes a raw spoken text input.
     * Strips command prefixes (e.g., "call", "phone"). If every remaining token is a number word
     * ("zero", "one", etc.), a digit string or a "double"/"triple" prefixed digit, and the result has
     * at least 4 digits, the digit string is returned; otherwise the trimmed text without prefix.
     */
    fun normalizeSpokenQuery(rawInput: String): String {
        var trimmed = rawInput.trim()

        // Longer phrases come before the shorter phrases they start with ("call up" before "call")
        // because the loop stops at the first hit. Putting "call" earlier would leave "up ..." or
        // "to ..." in the query.
        val commonPrefixes = listOf(
            "make a phone call to", "make a call to", "place a call to", "give a call to", "put a call to",
            "please call to", "please call", "can you call", "could you call", "call up", "call to",
            "call", "dial to", "dial", "phone to", "phone", "ring to", "ring", "connect to", "connect"
        )

        val lowerTrimmed = trimmed.lowercase()
        // The prefix is tested on the lowercase copy but cut from the original text, so the rest
        // keeps its casing: "Call Anna" becomes "Anna".
        for (prefix in commonPrefixes) {
            // Only strip whole words, so names such as "Callum" stay intact
            if (lowerTrimmed.startsWith(prefix) &&
                (lowerTrimmed.length == prefix.length || lowerTrimmed[prefix.length].isWhitespace())
            ) {
                trimmed = trimmed.substring(prefix.length).trim()
                break
            }
        }

        trimmed = trimmed.trim()
        // Input that was only a command word, such as "call", ends here as empty, and both finders
        // treat an empty query as no match.
        if (trimmed.isBlank()) return ""

        val lowerQuery = trimmed.lowercase()
        val tokens = lowerQuery.split(Regex("\\s+")).filter { it.isNotBlank() }

        // Sound-alike words map too, so a misheard "to" or "for" still counts as a digit, and "oh"
        // gives 0.
        val wordToDigit = mapOf(
            "zero" to "0", "oh" to "0",
            "one" to "1", "won" to "1",
            "two" to "2", "to" to "2", "too" to "2",
            "three" to "3", "tree" to "3",
            "four" to "4", "for" to "4", "fore" to "4",
            "five" to "5",
            "six" to "6",
            "seven" to "7",
            "eight" to "8", "ate" to "8",
            "nine" to "9"
        )

        val output = StringBuilder()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            // "double five" gives "55". If the next token is not a single digit, control falls
            // through, and "double" itself is no digit word, so the whole text is returned as a
            // name.
            if (token == "double" && i + 1 < tokens.size) {
                val nextToken = tokens[i + 1]
                // A digit-string token only counts when it has one character: "double 7" gives
                // "77", but "double 12" is not expanded.
                val digit = wordToDigit[nextToken] ?: (if (nextToken.all { it.isDigit() }) nextToken else null)
                if (digit != null && digit.length == 1) {
                    output.append(digit).append(digit)
                    i += 2
                    continue
                }
            }
            if (token == "triple" && i + 1 < tokens.size) {
                val nextToken = tokens[i + 1]
                val digit = wordToDigit[nextToken] ?: (if (nextToken.all { it.isDigit() }) nextToken else null)
                if (digit != null && digit.length == 1) {
                    output.append(digit).append(digit).append(digit)
                    i += 2
                    continue
                }
            }

            val digit = wordToDigit[token]
            if (digit != null) {
                output.append(digit)
            } else {
                // Not a digit word
                if (token.all { it.isDigit() || it == '+' }) {
                    output.append(token)
                } else {
                    // Non-numeric token mixed in, so assume it's a name and return clean trimmed
                    return trimmed
                }
            }
            i++
        }

        val result = output.toString()
        // Fewer than 4 digits counts as text: "one two three" yields "123", so "one two three" is
        // returned unchanged. "double five one two" yields "5512" and is returned.
        if (result.length >= 4) {
            return result
        }
        return trimmed
    }

    /**
     * Returns null when the query normalizes to empty or both lists are empty. Otherwise it
     * returns the highest-scored candidate, and on equal scores the earlier one in the list wins
     * because the sort is stable.
     */
    fun findBestContactMatch(
        query: String,
        candidates: List<CallerEntity>,
        frequentPhones: Set<String> = emptySet(),
        frequentCandidates: List<CallerEntity> = emptyList()
    ): CallerEntity? {
        val normalizedQuery = normalizeSpokenQuery(query)
        if (normalizedQuery.isBlank() || (candidates.isEmpty() && frequentCandidates.isEmpty())) {
            return null
        }

        val queryLower = normalizedQuery.lowercase()
        // One-character words are dropped, so a lone initial does not drive word matching, and a
        // digit query stays one word.
        val queryWords = queryLower.split(Regex("[\\s,._-]+")).filter { it.length > 1 }

        // 1. First try searching among frequent or favorite candidates
        val candidatesToSearch = if (frequentCandidates.isNotEmpty()) {
            frequentCandidates
        } else {
            // With no explicit frequent list, the preferred subset is the favorites plus
            // candidates whose phone is in frequentPhones, either normalized or stripped to digits
            // and '+'.
            candidates.filter { candidate ->
                val normalizedPhone = PhoneNumberNormalizer.normalize(candidate.phone)
                val rawPhone = candidate.phone.replace(Regex("[^0-9+]"), "")
                frequentPhones.contains(normalizedPhone) || frequentPhones.contains(rawPhone) || candidate.isFavorite
            }
        }

        if (candidatesToSearch.isNotEmpty()) {
            val matches = candidatesToSearch.mapNotNull { candidate ->
                scoreBestContact(queryLower, normalizedQuery, queryWords, frequentPhones, candidate)
            }.sortedByDescending { it.second }

            val bestFrequent = matches.firstOrNull()
            // Every scored result is at least 250, so any match in the preferred subset is
            // returned here before the full list is tried.
            if (bestFrequent != null && bestFrequent.second >= 250) {
                return bestFrequent.first
            }
        }

        // 2. Fallback to searching all contacts/callers list
        val matches = candidates.mapNotNull { candidate ->
            scoreBestContact(queryLower, normalizedQuery, queryWords, frequentPhones, candidate)
        }.sortedByDescending { it.second }

        return matches.firstOrNull()?.first
    }

    /**
     * Scores a contact based on the query.
     * Higher score means better match.
     * 1000 = Exact match (Name or normalized/raw phone)
     * 800 = Name starts with query
     * 600+ = All spoken words match name words (50 per matched word)
     * 300-500 = Some spoken words match name words (weighted by overlap)
     * 250 = Name contains query
     * Frequent phones add 50, saved contacts add 30.
     */
    private fun scoreBestContact(
        queryLower: String,
        queryNormalized: String,
        queryWords: List<String>,
        frequentPhones: Set<String>,
        candidate: CallerEntity
    ): Pair<CallerEntity, Int>? {
        // Returns null for records with neither name nor phone, and for records that reach no
        // tier.
        val nameLower = candidate.name.lowercase().trim()
        val rawPhone = candidate.phone.replace(Regex("[^0-9+]"), "")
        val normalizedPhone = PhoneNumberNormalizer.normalize(candidate.phone)

        if (nameLower.isBlank() && rawPhone.isBlank()) return null

        var score = 0

        // 1. Exact name or phone match
        if (nameLower == queryLower || rawPhone == queryNormalized || normalizedPhone == queryNormalized) {
            score = 1000
        } else if (nameLower.startsWith(queryLower)) {
            score = 800
        } else {
            // 2. Word-based matching
            val nameWords = nameLower.split(Regex("[\\s,._-]+")).filter { it.length > 1 }
            var matchedWords = 0
            for (qw in queryWords) {
                // Matching runs both ways: "rob" matches the name word "robert", and "roberta"
                // matches the name word "rob".
                val hasMatch = nameWords.any { it == qw || it.startsWith(qw) || qw.startsWith(it) }
                if (hasMatch) {
                    matchedWords++
                }
            }

            if (queryWords.isNotEmpty()) {
                if (matchedWords == queryWords.size) {
                    // Example: query "anna smith" against "Anna Maria Smith" matches both words,
                    // giving 600 + 2 * 50 = 700.
                    score = 600 + (matchedWords * 50)
                } else if (matchedWords > 0) {
                    // Example: 1 of 3 words matched gives 300 + 1/3 * 200 = 366.67, truncated to
                    // 366. This always stays below 500, so a partial match never beats a full one.
                    score = (300f + matchedWords.toFloat() / queryWords.size * 200f).toInt()
                }
            }

            // 3. Name substring fallback
            if (score == 0 && queryNormalized.length >= 3) {
                if (nameLower.contains(queryLower)) {
                    score = 250
                }
            }
        }

        if (score > 0) {
            // Bonuses are added only to positive scores, so they never turn a non-match into a
            // match. The top score is 1000 + 50 + 30 = 1080.
            if (frequentPhones.contains(normalizedPhone) || frequentPhones.contains(rawPhone)) {
                score += 50
            }
            if (candidate.isContact) {
                score += 30
            }
            return candidate to score
        }
        return null
    }

    /**
     * Find all contacts whose names or phones match the spoken query with a score of at least 250.
     * Returns contacts unique by normalized phone, sorted descending by score.
     */
    fun findAllMatchingContacts(
        query: String,
        candidates: List<CallerEntity>,
        frequentPhones: Set<String> = emptySet(),
        frequentCandidates: List<CallerEntity> = emptyList()
    ): List<CallerEntity> {
        // Returns an empty list for an empty query or when there is nothing to search.
        val normalizedQuery = normalizeSpokenQuery(query)
        if (normalizedQuery.isBlank() || (candidates.isEmpty() && frequentCandidates.isEmpty())) {
            return emptyList()
        }

        val queryLower = normalizedQuery.lowercase()
        val queryWords = queryLower.split(Regex("[\\s,._-]+")).filter { it.length > 1 }

        // frequentCandidates is used only when candidates is empty. The two lists are never
        // merged.
        val source = if (candidates.isEmpty()) frequentCandidates else candidates

        // Order matters here: distinctBy keeps the first entry for each normalized phone. Because
        // the list is sorted first, the kept entry is the highest-scored record for that number.
        return source.mapNotNull { candidate ->
            scoreAllContact(queryLower, normalizedQuery, queryWords, frequentPhones, candidate)
        }.filter { it.second >= 250 }
         .sortedByDescending { it.second }
         .map { it.first }
         .distinctBy { PhoneNumberNormalizer.normalize(it.phone) }
    }

    /**
     * Uses the same tiers, threshold and bonuses as scoreBestContact. Change both together, or the
     * single best match and the match list will rank contacts differently.
     */
    private fun scoreAllContact(
        queryLower: String,
        queryNormalized: String,
        queryWords: List<String>,
        frequentPhones: Set<String>,
        candidate: CallerEntity
    ): Pair<CallerEntity, Int>? {
        val nameLower = candidate.name.lowercase().trim()
        val rawPhone = candidate.phone.replace(Regex("[^0-9+]"), "")
        val normalizedPhone = PhoneNumberNormalizer.normalize(candidate.phone)

        if (nameLower.isBlank() && rawPhone.isBlank()) return null

        var score = 0

        if (nameLower == queryLower || rawPhone == queryNormalized || normalizedPhone == queryNormalized) {
            score = 1000
        } else if (nameLower.startsWith(queryLower)) {
            score = 800
        } else {
            val nameWords = nameLower.split(Regex("[\\s,._-]+")).filter { it.length > 1 }
            var matchedWords = 0
            for (qw in queryWords) {
                val hasMatch = nameWords.any { it == qw || it.startsWith(qw) || qw.startsWith(it) }
                if (hasMatch) {
                    matchedWords++
                }
            }

            if (queryWords.isNotEmpty()) {
                if (matchedWords == queryWords.size) {
                    score = 600 + (matchedWords * 50)
                } else if (matchedWords > 0) {
                    score = (300f + matchedWords.toFloat() / queryWords.size * 200f).toInt()
                }
            }

            if (score == 0 && queryNormalized.length >= 3) {
                if (nameLower.contains(queryLower)) {
                    score = 250
                }
            }
        }

        if (score > 0) {
            if (frequentPhones.contains(normalizedPhone) || frequentPhones.contains(rawPhone)) {
                score += 50
            }
            if (candidate.isContact) {
                score += 30
            }
        }

        return if (score > 0) candidate to score else null
    }

    /**
     * Queries the contact phone table for up to 20 entries whose contact was last updated
     * within the given time range, unique by normalized phone.
     */
    fun queryContactsByTimeRange(context: Context, startTimeMs: Long, endTimeMs: Long): List<CallerEntity> {
        // Returns an empty or partial list instead of throwing, and the range bounds are inclusive
        // at both ends.
        val results = mutableListOf<CallerEntity>()
        try {
            val db = context.contentResolver
            val lookupUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP
            )
            // Both bounds are bound through selectionArgs as strings, not built into the SQL text.
            val selection = "${ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP} >= ? AND ${ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP} <= ?"
            val selectionArgs = arrayOf(startTimeMs.toString(), endTimeMs.toString())
            // Newest first, so the 20-entry cap keeps the most recently updated contacts.
            val sortOrder = "${ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP} DESC"

            db.query(lookupUri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                val seenPhones = mutableSetOf<String>()
                // The cap is checked before each row is read, so reading stops at exactly 20 kept
                // entries even when more rows remain.
                while (cursor.moveToNext() && results.size < 20) {
                    // A missing column or a null value falls back to "Contact" for the name and to
                    // an empty string for the phone.
                    val name = if (nameIndex != -1) cursor.getString(nameIndex) ?: "Contact" else "Contact"
                    val phone = if (phoneIndex != -1) cursor.getString(phoneIndex) ?: "" else ""
                    val normalizedPhone = PhoneNumberNormalizer.normalize(phone)

                    // seenPhones.add returns false for a number already seen, so a second row with
                    // the same normalized phone is skipped. Blank phones are skipped before they
                    // are recorded.
                    if (phone.isNotBlank() && seenPhones.add(normalizedPhone)) {
                        results.add(
                            CallerEntity(
                                phone = phone,
                                name = name,
                                isContact = true
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing contacts permission, is logged, and whatever rows
            // were collected before it are still returned.
            SafeLog.e("VoiceCallingHelper", "Error querying contacts by time range", e)
        }
        return results
    }
}
