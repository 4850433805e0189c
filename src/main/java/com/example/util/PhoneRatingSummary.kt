/*
 * Wraps a number's rating with display helpers, where avgRating, totalReviews and formattedLabel
 * simply alias other fields.
 */
package com.example.util

import java.util.Locale

data class PhoneRatingSummary(
    val rating: Float,
    val reviewCount: Int,
    val isSpam: Boolean = false,
    val totalCalls: Int = 0,
) {
    val avgRating: Float get() = rating
    val totalReviews: Int get() = reviewCount
    val ratingLabel: String get() = RatingUtils.getRatingLabel(rating, isSpam, reviewCount)
    /**
     * A rating of zero or below shows as 0.0, and Locale.US keeps a dot separator, so 3.46 shows
     * as 3.5.
     */
    val formattedRating: String get() = if (rating > 0f) "%.1f".format(Locale.US, rating) else "0.0"
    val formattedLabel: String get() = ratingLabel
}
