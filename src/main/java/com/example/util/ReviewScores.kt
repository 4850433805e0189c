/*
 * Turns stored review rows into a ReviewScore for one reviewed number. `of` takes the rows that
 * CallerProtectionRules.reviewsForPerson returns for the phone and keeps one row per
 * number-and-reviewer key, preferring the newest. It then drops unrated rows, averages the stars,
 * rounds to one decimal and clamps the result to 1..5. Directory answers are first renumbered to
 * negative ids by withOwnRowNumber, so they are keyed as directory rows unless they copy an own
 * review. `believed` and `restored` decide when previously stored values are kept.
 */
package com.example.util

import com.example.data.model.PhoneCommentEntity
import java.util.Locale

/**
 * Every review score is derived from raw ratings only.
 */
object ReviewScores {

    fun of(phone: String, reviews: List<PhoneCommentEntity>): ReviewScore {
        val personReviews = newestPerReviewer(
            CallerProtectionRules.reviewsForPerson(reviews, phone)
        )
        val ratings = personReviews
            .map { it.rating }
            .filter { it > 0f }
        // A rating of 0 or below counts as no rating, so a real score never has a count of zero; a
        // person with only unrated rows gets NONE.
        if (ratings.isEmpty()) return ReviewScore.NONE

        // Example: ratings 4, 5, 5 average 4.666…, format to "4.7" and parse back to 4.7.
        // Locale.US guarantees a dot separator so toFloatOrNull can parse the text; if parsing
        // fails, the unrounded average is used.
        val rawAverage = ratings.average().toFloat()
        // Rounded to one decimal, as the score is displayed.
        val average = String.format(Locale.US, "%.1f", rawAverage).toFloatOrNull() ?: rawAverage
        // The clamp keeps the rating in 1..5, so an average of 0.5 is reported as 1.0.
        return ReviewScore(
            rating = average.coerceIn(1f, 5f),
            count = ratings.size
        )
    }

    /** Directory answers are scored with every row but own reviews moved to a negative reviewer-number id. */
    fun ofDirectoryAnswer(phone: String, reviews: List<PhoneCommentEntity>): ReviewScore {
        // Empty input returns NONE without calling CallerProtectionRules.
        if (reviews.isEmpty()) return ReviewScore.NONE
        // Every row except own reviews is renumbered before scoring, so other positive ids are not
        // keyed by author name but as directory rows, and copies of own reviews still match.
        return of(phone, reviews.map {
            if (ReviewIdentity.isOwnReview(it.id, it.authorName)) it else withOwnRowNumber(it)
        })
    }

    /** Restored scores are kept only when both values are valid. */
    fun restored(rating: Float, ratingsCount: Int): ReviewScore =
        if (rating > 0f && ratingsCount > 0) ReviewScore(rating, ratingsCount) else ReviewScore.NONE

    /**
     * Believed available reviews are the source of truth. Keep a caller's
     * stored values only when they are the same Review Score calculated
     * from those reviews; otherwise prefer the calculation.
     */
    fun believed(
        phone: String,
        storedRating: Float,
        storedCount: Int,
        reviews: List<PhoneCommentEntity>
    ): ReviewScore {
        // Stored values never outlive the reviews: if the recalculation has no reviews, the result
        // is NONE even when the stored rating and count are positive.
        val recomputed = of(phone, reviews)
        if (!recomputed.hasReviews) return ReviewScore.NONE
        // The comparison uses exact float and int equality, so the returned score always equals
        // the recalculated one in value.
        val matchesStored = storedRating == recomputed.rating && storedCount == recomputed.count
        return if (matchesStored) ReviewScore(storedRating, storedCount) else recomputed
    }

    /** Keep the newest row per reviewer so edits replace old stars. */
    fun newestReviewPerReviewer(reviews: List<PhoneCommentEntity>): List<PhoneCommentEntity> =
        newestPerReviewer(reviews)

    /**
     * The key joins the person-number key and the reviewer key with ":::". The same reviewer on
     * two numbers therefore keeps two rows. The LinkedHashMap keeps keys in first-seen order. The
     * whole list is passed to reviewerKey so negative-id copies of own reviews can be found.
     */
    private fun newestPerReviewer(reviews: List<PhoneCommentEntity>): List<PhoneCommentEntity> {
        val newestByReviewer = LinkedHashMap<String, PhoneCommentEntity>()
        for (review in reviews) {
            val key = "${personNumberKey(review.phone)}:::${reviewerKey(review, reviews)}"
            val held = newestByReviewer[key]
            if (held == null || isNewer(review, held)) {
                newestByReviewer[key] = review
            }
        }
        return newestByReviewer.values.toList()
    }

    /** Person/number identity is always the reviewed number, never author name. */
    fun personNumberKey(phone: String): String {
        // A blank phone keys to an empty string, so all blank-phone rows share one person key.
        val raw = phone.trim()
        if (raw.isBlank()) return ""
        val digits = ReviewIdentity.canonicalAccountDigits(raw)
        // If canonicalAccountDigits yields nothing, the trimmed text in Locale.ROOT lowercase is
        // the key, so non-numeric labels group without regard to case.
        return if (digits.isNotBlank()) digits else raw.lowercase(Locale.ROOT)
    }

    /** Own reviews map to the account key; other rows are keyed by id or author name. */
    fun reviewerKey(review: PhoneCommentEntity, all: List<PhoneCommentEntity>): String {
        // The checks run in order: own review, negative-id copy of an own review, directory id,
        // then author name. Both kinds of own row collapse into the single account key.
        if (ReviewIdentity.isOwnReview(review.id, review.authorName)) {
            return accountReviewerKey()
        }
        if (review.id < 0 && isCopyOfOwnReview(review, all)) {
            return accountReviewerKey()
        }
        // Each directory row keys on its own id, so two directory rows never replace each other
        // unless the ids match.
        if (review.id < 0) return "dir:${review.id}"
        return "name:${review.authorName.trim().lowercase(Locale.ROOT)}"
    }

    /**
     * A row is a copy when some positive-id row in the same list has the same timestamp, rating,
     * comment and person key, and an author name equal after trimming, ignoring case.
     */
    private fun isCopyOfOwnReview(
        review: PhoneCommentEntity,
        all: List<PhoneCommentEntity>
    ): Boolean = all.any { own ->
        own.id > 0 &&
            own.timestamp == review.timestamp &&
            own.rating == review.rating &&
            own.comment == review.comment &&
            own.authorName.trim().equals(review.authorName.trim(), ignoreCase = true) &&
            personNumberKey(own.phone) == personNumberKey(review.phone)
    }

    /**
     * The account phone's canonical digits win, giving "acct:<digits>". Otherwise the lowercased
     * display name is used as "name:<name>", and "name:you" is the last resort.
     */
    fun accountReviewerKey(): String {
        val accountDigits = ReviewIdentity.canonicalAccountDigits(ReviewIdentity.accountPhone())
        if (accountDigits.isNotBlank()) return "acct:$accountDigits"
        val normalizedName = ReviewIdentity.displayName().trim().lowercase(Locale.ROOT)
        return if (normalizedName.isNotBlank()) "name:$normalizedName" else "name:you"
    }

    /** Optional name hint only — never primary review matching. */
    fun accountNameForReviewMatch(): String? =
        ReviewIdentity.displayName().trim().lowercase(Locale.ROOT).takeIf { it.isNotBlank() }

    /** Legacy author name matched for account rows. */
    fun legacyAuthorNameForReviewMatch(): String? = if (ReviewIdentity.hasAccount()) "you" else null

    /**
     * Moves every non-negative id to a negative reviewer-number id: positive
     * ids are offset, id 0 gets a stable hash-based id.
     */
    fun withOwnRowNumber(review: PhoneCommentEntity): PhoneCommentEntity = when {
        // Negative ids are returned unchanged, so calling this twice gives the same row.
        review.id < 0L -> review
        // Example: id 42 becomes -1,000,000,042.
        review.id > 0L -> review.copy(id = -1_000_000_000L - review.id)
        else -> {
            // An id of 0 is derived from phone, author, comment and rating, so equal rows get
            // equal ids. The absolute hash modulo 1,000,000,000, plus 2,000,000,000 and negated,
            // lands between -2,000,000,000 and -2,999,999,999.
            val stableHash = "${review.phone}|${review.authorName}|${review.comment}|${review.rating}".hashCode().toLong().let {
                if (it < 0L) -it else it
            }
            review.copy(id = -(stableHash % 1_000_000_000L + 2_000_000_000L))
        }
    }

    /**
     * A later timestamp wins. On equal timestamps the larger id wins, so -5 replaces -10. A row
     * identical in both never replaces the held one.
     */
    private fun isNewer(candidate: PhoneCommentEntity, held: PhoneCommentEntity): Boolean =
        if (candidate.timestamp != held.timestamp) candidate.timestamp > held.timestamp
        else candidate.id > held.id
}
