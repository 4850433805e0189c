/*
 * Holds a review average and count, where a zero count means there are no reviews, whatever the
 * rating is.
 */
package com.example.util

/**
 * Review aggregate: mean [rating] and total reviewer [count].
 */
data class ReviewScore(
    val rating: Float,
    val count: Int
) {
    /** True when at least one review exists. */
    val hasReviews: Boolean
        get() = count > 0

    companion object {
        /** The "no reviews" sentinel. */
        val NONE: ReviewScore = ReviewScore(0.0f, 0)
    }
}
