/*
 * Chooses the review ids that count for a caller number. It builds a Page, registers callers by
 * canonical key, offers every review once, and then reads back the ids for each caller. Each
 * caller holds a map from ASCII-folded author name to that author's newest matching review, so
 * older reviews by the same author are replaced. The rating is checked only when ids are read
 * back. As a result, an author's newest review with a zero or negative rating hides that author's
 * older positive reviews.
 */
package com.example.data.dao

import com.example.data.model.ContactKeyRules

/**
 * Picks which reviews count for a caller.
 *
 * Reviews are matched to a caller by [ContactKeyRules], and among the matching reviews only the
 * newest one per author (compared with ASCII-only case folding) is kept.
 */
object CallerRatingRepair {

    /**
     * Every review belonging to a caller number, using the rule above.
     *
     * @param reviews the reviews, no matter how their numbers are formatted
     * @return the sorted ids of the kept reviews with a positive rating
     */
    fun reviewIdsFor(callerPhone: String, reviews: List<Row>): List<Long> {
        // A fresh Page for each call keeps state from carrying over between calls.
        val page = Page()
        page.addCaller(callerPhone)
        reviews.forEach(page::offer)
        return page.reviewIdsFor(callerPhone)
    }

    /**
     * ASCII-only case folding: the Latin range `A`–`Z` and nothing past it. Returns [text]
     * itself when it holds no such letter.
     */
    fun asciiLower(text: String): String =
        if (text.any { it in 'A'..'Z' }) {
            // Adding 'a' - 'A' (32) turns an ASCII capital into its lowercase letter, so "ANN"
            // becomes "ann". Non-ASCII capitals pass through unchanged.
            buildString(text.length) {
                text.forEach { character ->
                    append(if (character in 'A'..'Z') character + ('a' - 'A') else character)
                }
            }
        } else {
            // Returning the same instance avoids building a new string when nothing needs folding.
            text
        }

    /**
     * @return true when both phone values identify the same subscriber
     */
    fun isSamePerson(callerPhone: String, reviewPhone: String): Boolean =
        ContactKeyRules.isSamePerson(callerPhone, reviewPhone)

    /** The fields of a review that [Page] reads. */
    data class Row(
        val id: Long,
        val phone: String,
        val rating: Float,
        val authorName: String,
        val timestamp: Long,
    )

    /**
     * Matches a page of reviews against any number of callers with one pass over the reviews.
     */
    class Page {

        // Keeps the callers in registration order for offer to walk; byKey finds a caller by its
        // canonical key.
        private val callers = ArrayList<Caller>()
        private val byKey = HashMap<String, Caller>()

        /**
         * Declare a number whose reviews are wanted.
         *
         * Ignored when the number has no key or a number with the same key is already registered.
         */
        fun addCaller(phone: String) {
            // A number with an empty canonical key cannot be matched, so it is never registered.
            val key = ContactKeyRules.canonicalKey(phone)
            if (key.isEmpty()) return
            // Different spellings of one number share a single Caller, so their reviews are not
            // collected twice.
            if (byKey.containsKey(key)) return
            val caller = Caller(key)
            callers += caller
            byKey[key] = caller
        }

        /**
         * Offer one review to every registered caller it belongs to, keeping the newest per author.
         */
        fun offer(row: Row) {
            // The author name is folded once per review, so "Ann" and "ANN" share one slot in each
            // caller's map.
            val foldedAuthor = asciiLower(row.authorName)
            // Each review is compared with every registered caller, so the work grows with the
            // number of callers times the number of reviews.
            callers.forEach { caller ->
                if (!ContactKeyRules.isSamePerson(caller.key, row.phone)) return@forEach
                val held = caller.newest[foldedAuthor]
                // When timestamps tie, the larger id wins, so the kept review does not depend on
                // the order reviews are offered in.
                if (held == null || isNewer(row, held)) {
                    caller.newest[foldedAuthor] = row
                }
            }
        }

        /**
         * The ids of the kept reviews with a positive rating for this number, in ascending order;
         * empty when the number was never declared.
         */
        fun reviewIdsFor(phone: String): List<Long> {
            // Lookup goes through the canonical key, so any spelling of a registered number finds
            // the same caller.
            val caller = byKey[ContactKeyRules.canonicalKey(phone)] ?: return emptyList()
            val ids = ArrayList<Long>(caller.newest.size)
            caller.newest.values.forEach {
                // The positive-rating filter applies only after the newest review per author has
                // been picked.
                if (it.rating > 0f) ids += it.id
            }
            // Sorting makes the output independent of HashMap iteration order.
            ids.sort()
            return ids
        }

        /**
         * Is [row] newer than [held]? Newer by timestamp, ties broken by the larger id.
         */
        private fun isNewer(row: Row, held: Row): Boolean =
            row.timestamp > held.timestamp || (row.timestamp == held.timestamp && row.id > held.id)

        private class Caller(val key: String) {
            // Keyed by folded author name; each value is that author's newest review that matches
            // this caller.
            val newest = HashMap<String, Row>()
        }
    }
}
