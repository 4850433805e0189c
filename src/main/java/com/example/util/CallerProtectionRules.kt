/*
 * Groups reviews and spam reports by a person key taken from the phone and keeps only the newest
 * entry for each person and author. The average rating and reviewer count are then computed from
 * that deduplicated list. An entry counts as newer when it has the later timestamp, and on equal
 * timestamps when it has the higher id.
 */
package com.example.util

import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import com.example.data.model.SpamReportEntity

/**
 * Pure rules for reviews and spam reports, keyed by the phone number they
 * are about.
 */
object CallerProtectionRules {

    /**
     * A blank phone returns "" early; when canonicalKey yields nothing, the trimmed, lowercased
     * text is the key, so unparseable numbers still group by their raw text.
     */
    fun personKey(phone: String): String =
        phone.trim().ifBlank { return "" }
            .let(ContactKeyRules::canonicalKey)
            .ifEmpty { phone.trim().lowercase() }

    fun isSamePerson(phoneA: String, phoneB: String): Boolean {
        val keyA = personKey(phoneA)
        val keyB = personKey(phoneB)
        // Blank keys never match, so two blank phones are not the same person.
        return keyA.isNotBlank() && keyA == keyB
    }

    fun reviewsForPerson(
        reviews: List<PhoneCommentEntity>,
        phone: String
    ): List<PhoneCommentEntity> {
        val requested = personKey(phone)
        // A blank request, or one matching no review, returns the whole list unfiltered.
        if (requested.isBlank()) return reviews
        val exact = reviews.filter { personKey(it.phone) == requested }
        return exact.ifEmpty { reviews }
    }

    fun newestReviewPerReviewer(
        reviews: List<PhoneCommentEntity>
    ): List<PhoneCommentEntity> {
        val newest = linkedMapOf<String, PhoneCommentEntity>()
        for (review in reviews) {
            // The author is trimmed and lowercased, so "Ana" and " ana" on one number collapse;
            // the linked map keeps each key in first-seen order.
            val key = "${personKey(review.phone)}:::${review.authorName.trim().lowercase()}"
            val current = newest[key]
            if (current == null || isNewer(review, current)) {
                newest[key] = review
            }
        }
        return newest.values.toList()
    }

    fun averageRatingOf(reviews: List<PhoneCommentEntity>): Float? {
        val ratings = newestReviewPerReviewer(reviews)
            .map { it.rating }
            .filter { it > 0f }
        // Only positive ratings from the deduplicated list count, and the result is null when none
        // remain; 4 and 5 average to 4.5, clamped to 1..5.
        return ratings.takeIf { it.isNotEmpty() }
            ?.average()
            ?.toFloat()
            ?.coerceIn(1f, 5f)
    }

    fun reviewerCountOf(reviews: List<PhoneCommentEntity>): Int =
        newestReviewPerReviewer(reviews).size

    fun reportIdentityKey(phone: String, reporterName: String): String =
        "${personKey(phone)}:::${reporterName.trim().lowercase()}"

    /** The newest spam report per phone and reporter. */
    fun newestReportPerReporter(
        reports: List<SpamReportEntity>
    ): List<SpamReportEntity> {
        val newest = linkedMapOf<String, SpamReportEntity>()
        for (report in reports) {
            val key = reportIdentityKey(report.phone, report.reporterName)
            val current = newest[key]
            if (current == null || isNewerReport(report, current)) {
                newest[key] = report
            }
        }
        return newest.values.toList()
    }

    private fun isNewer(candidate: PhoneCommentEntity, held: PhoneCommentEntity): Boolean =
        if (candidate.timestamp != held.timestamp) {
            candidate.timestamp > held.timestamp
        } else {
            // The id tiebreak makes the chosen entry independent of list order.
            candidate.id > held.id
        }

    private fun isNewerReport(
        candidate: SpamReportEntity,
        held: SpamReportEntity
    ): Boolean = if (candidate.timestamp != held.timestamp) {
        candidate.timestamp > held.timestamp
    } else {
        candidate.id > held.id
    }
}
