/*
 * Turns rating figures into display colours, labels and text. resolveRatingSummary merges a caller
 * row, an optimistic snapshot from FastCacheManager and review comments into one
 * PhoneRatingSummary. It first checks that the row belongs to the looked-up number, then fills
 * gaps from the cache, then averages the newest review of each reviewer. Rating and count are then
 * picked by fixed precedence. The three review helpers forward to CallerProtectionRules.
 */
package com.example.util

import androidx.compose.ui.graphics.Color
import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.ui.theme.BlueLight
import com.example.ui.theme.DangerLight
import com.example.ui.theme.GreenLight
import com.example.ui.theme.OrangeLight
import java.util.Locale

object RatingUtils {

    /**
     * Spam overrides the rating. Otherwise 1.5 gives DangerLight, 2.5 and 3.5 both give
     * OrangeLight, 4.0 and above give GreenLight, and 0 or below falls through to BlueLight.
     */
    fun getRatingColor(rating: Float, isSpam: Boolean = false): Color {
        return when {
            isSpam || (rating > 0f && rating < 2.2f) -> DangerLight
            rating >= 2.2f && rating < 3.0f -> OrangeLight
            rating >= 3.0f && rating < 4.0f -> OrangeLight
            rating >= 4.0f -> GreenLight
            else -> BlueLight
        }
    }

    /**
     * Checks run top to bottom, so a ratingsCount of 0 gives "Unrated Number" even for a rating of
     * 4.8, and 4.2 with reviews gives "Top Rated (Verified)".
     */
    fun getRatingLabel(rating: Float, isSpam: Boolean = false, ratingsCount: Int = 0): String {
        return when {
            isSpam -> "High Risk Spam"
            ratingsCount == 0 || rating <= 0f -> "Unrated Number"
            rating >= 4.7f -> "Elite Caller"
            rating >= 4.0f -> "Top Rated (Verified)"
            rating >= 3.0f -> "Moderate Trust"
            rating in 0.01f..2.99f -> "Low Rating"
            else -> "Community Unrated"
        }
    }

    /** The newest review of each reviewer. */
    fun latestReviewPerAuthor(reviews: List<PhoneCommentEntity>): List<PhoneCommentEntity> =
        CallerProtectionRules.newestReviewPerReviewer(reviews)

    /** Average rating of the given reviews, or null when there is none. */
    fun averageRatingOf(reviews: List<PhoneCommentEntity>): Float? =
        CallerProtectionRules.averageRatingOf(reviews)

    /** Number of distinct reviewers among the given reviews. */
    fun reviewerCountOf(reviews: List<PhoneCommentEntity>): Int =
        CallerProtectionRules.reviewerCountOf(reviews)

    /**
     * Rating 3.84 with 12 reviews and 30 calls gives "3.8 (12 reviews) • 30 calls". Locale.US
     * keeps the decimal point a dot on any device.
     */
    fun formatCallStats(totalCalls: Int, ratingsCount: Int, rating: Float): String {
        val callsText = if (totalCalls > 0) "$totalCalls calls" else "Active Caller"
        return if (rating > 0 && ratingsCount > 0) {
            String.format(Locale.US, "%.1f", rating) + " ($ratingsCount reviews) • $callsText"
        } else {
            "0.0 (0 reviews) • $callsText"
        }
    }

    /**
     * Resolves the displayed rating, review count, spam flag and call count for a number.
     *
     * The caller row's own figures come first, then the optimistic cache, then the average
     * of the newest review per reviewer for the looked-up [phone].
     */
    fun resolveRatingSummary(
        caller: CallerEntity? = null,
        comments: List<PhoneCommentEntity> = emptyList(),
        isSpam: Boolean = false,
        phone: String = ""
    ): PhoneRatingSummary {
        // An explicit phone wins over the row's phone and then the first comment's phone. An empty
        // result skips both cache reads below.
        val lookupPhone = phone.ifBlank { caller?.phone ?: comments.firstOrNull()?.phone ?: "" }
        // Stats from the caller row only apply when its phone answers for the looked-up number.
        val rowDescribesThisNumber = caller != null &&
            CallerNameRules.rowAnswersForNumber(caller.phone, lookupPhone)
        // A row for another number contributes zero spam, rating, count and calls, so the result's
        // totalCallsCount is 0 too.
        val callerSpam = if (rowDescribesThisNumber) caller?.isSpam == true else false
        val entityRating = if (rowDescribesThisNumber) caller?.rating ?: 0f else 0f
        val entityCount = if (rowDescribesThisNumber) caller?.ratingsCount ?: 0 else 0
        val entityCalls = if (rowDescribesThisNumber) caller?.totalCallsCount ?: 0 else 0
        val spam = isSpam || callerSpam

        // Optimistic rating snapshot, used when the row has no rating or count yet.
        val optimistic = if (lookupPhone.isNotBlank()) {
            FastCacheManager.getOptimisticRating(lookupPhone)
        } else null

        val effectiveComments = comments.ifEmpty {
            if (lookupPhone.isNotBlank()) FastCacheManager.getCachedComments(lookupPhone).orEmpty() else emptyList()
        }

        // Each field is chosen on its own, so a row with a rating but no count can take its count
        // from the snapshot's second component.
        val effectiveEntityRating = when {
            entityRating > 0f -> entityRating
            optimistic != null && optimistic.first > 0f -> optimistic.first
            else -> 0f
        }
        val effectiveEntityCount = when {
            entityCount > 0 -> entityCount
            optimistic != null && optimistic.second > 0 -> optimistic.second
            else -> 0
        }

        // Newest review per reviewer for this number; the rated ones give the comment average.
        val latestPerReviewer = effectiveComments
            .let { CallerProtectionRules.reviewsForPerson(it, lookupPhone) }
            .let { CallerProtectionRules.newestReviewPerReviewer(it) }
        val ratedPerReviewer = latestPerReviewer.filter { it.rating > 0f }
        // For newest ratings 5 and 3 from two reviewers this gives 4.0 with commentCount 2. An
        // average below 1 is raised to 1.
        val commentRating = if (ratedPerReviewer.isNotEmpty()) {
            ratedPerReviewer.map { it.rating }.average().toFloat().coerceIn(1f, 5f)
        } else 0f
        // Reviewer count: the rated reviewers if any, otherwise every reviewer.
        val commentCount = if (ratedPerReviewer.isNotEmpty()) ratedPerReviewer.size
        else latestPerReviewer.size

        // Reviewers with only unrated reviews still make count positive, which gives a count with
        // rating 0 when no source has a positive rating.
        val count = maxOf(
            effectiveEntityCount,
            commentCount
        )
        // A matching row with rating 0 and count 0, a snapshot of 4.2 and 3, and reviews averaging
        // 4.0 from two reviewers resolve to rating 4.2 and count 3.
        val resolvedRating: Float = when {
            count <= 0 -> 0f
            effectiveEntityRating > 0f -> effectiveEntityRating.coerceIn(1f, 5f)
            commentRating > 0f -> commentRating
            optimistic != null && optimistic.first > 0f -> optimistic.first.coerceIn(1f, 5f)
            else -> 0f
        }
        // The count follows precedence rather than the maximum, so a row count of 2 with 5
        // distinct reviewers reports 2.
        val resolvedCount = when {
            effectiveEntityCount > 0 -> effectiveEntityCount
            commentCount > 0 -> commentCount
            optimistic != null && optimistic.second > 0 -> optimistic.second
            else -> 0
        }
        return PhoneRatingSummary(
            rating = resolvedRating,
            reviewCount = resolvedCount,
            isSpam = spam,
            totalCalls = entityCalls
        )
    }
}
