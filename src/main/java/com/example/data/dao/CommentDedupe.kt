/*
 * Works out which stored comment rows are duplicates so that each person keeps one comment per
 * reviewer. duplicatesToRemove first collects fingerprints of every positive-id row. It then gives
 * each row a bucket key made of the person key and the reviewerKey result, and keeps the newest
 * row per bucket by isNewer. It returns the ids of every row that was not kept. All keys are built
 * from length-prefixed parts, so adjacent fields cannot run together and collide.
 */
package com.example.data.dao

import com.example.data.model.ContactKeyRules

/** Pure helpers for comment dedupe planning. */
object CommentDedupe {
    data class Row(
        val id: Long,
        val phone: String,
        val rating: Float,
        val comment: String,
        val authorName: String,
        val timestamp: Long,
    )

    fun personKey(phone: String): String = ContactKeyRules.filingKey(phone)
    /**
     * Folds only ASCII A–Z to lower case and leaves every other character as it is, so the result
     * never depends on locale.
     */
    fun asciiLower(text: String): String = buildString(text.length) {
        for (ch in text) append(if (ch in 'A'..'Z') ch + ('a' - 'A') else ch)
    }
    /**
     * Strips only the space character, not tabs or newlines as String.trim() would.
     */
    fun asciiTrim(text: String): String = text.trim { it == ' ' }
    fun reviewerKey(
        row: Row,
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
        isCopyOfOwnReview: Boolean,
    ): String {
        val authorKey = asciiLower(asciiTrim(row.authorName))
        return when {
            // accountName and legacyAuthorName are compared with the trimmed, lower-cased author,
            // so a value that still holds an upper-case letter or an edge space never matches.
            row.id > 0 && (authorKey == accountName || authorKey == legacyAuthorName) -> ownReviewerKey
            isCopyOfOwnReview -> ownReviewerKey
            // A negative id that is not an echo gets its own key, such as -5 giving "dir:-5". Id 0
            // falls through to the name key.
            row.id < 0 -> "dir:${row.id}"
            else -> "name:$authorKey"
        }
    }

    private fun ratingKey(rating: Float): String {
        // -0f == 0f is true, so both zeros share one bit pattern. NaN fails the test and keeps its
        // raw bits.
        val normalized = if (rating == 0f) 0f else rating
        return java.lang.Float.floatToRawIntBits(normalized).toString()
    }

    private fun fingerprint(row: Row): String = buildString {
        part(personKey(row.phone))
        part(row.timestamp.toString())
        part(ratingKey(row.rating))
        part(row.comment)
        part(asciiLower(asciiTrim(row.authorName)))
    }

    /**
     * Writes the length before the text, so "ab","c" gives "2:ab1:c" while "a","bc" gives
     * "1:a2:bc".
     */
    private fun StringBuilder.part(value: String) {
        append(value.length)
        append(':')
        append(value)
    }

    /**
     * On a timestamp tie the larger id wins, so a positive-id row beats a negative-id copy that
     * has the same time.
     */
    private fun isNewer(candidate: Row, held: Row): Boolean =
        if (candidate.timestamp != held.timestamp) {
            candidate.timestamp > held.timestamp
        } else {
            candidate.id > held.id
        }

    /**
     * Dedupe per person per reviewer bucket, keep newest timestamp (then highest id),
     * and treat negative-id rows that echo a positive-id row as the owner's duplicate.
     */
    fun duplicatesToRemove(
        rows: List<Row>,
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
    ): List<Long> {
        val serverFingerprints = HashSet<String>()
        for (row in rows) {
            if (row.id > 0) serverFingerprints.add(fingerprint(row))
        }
        val winners = HashMap<String, Row>()
        for (row in rows) {
            val isCopyOfOwnReview =
                row.id < 0 && fingerprint(row) in serverFingerprints
            val rowReviewerKey = reviewerKey(
                row = row,
                accountName = accountName,
                legacyAuthorName = legacyAuthorName,
                ownReviewerKey = ownReviewerKey,
                isCopyOfOwnReview = isCopyOfOwnReview,
            )
            val bucketKey = buildString {
                part(personKey(row.phone))
                part(rowReviewerKey)
            }
            val held = winners[bucketKey]
            if (held == null || isNewer(row, held)) {
                winners[bucketKey] = row
            }
        }
        // The result keeps input order. If two rows share a winning id, neither is returned.
        val keepIds = winners.values.map { it.id }.toHashSet()
        return rows.map { it.id }.filterNot { it in keepIds }
    }
}
