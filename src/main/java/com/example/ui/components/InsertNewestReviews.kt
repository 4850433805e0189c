/*
 * Writes remote reviews to the database after cutting them down to one per reviewer, all in a
 * single DAO insert.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.PhoneCommentEntity
import com.example.util.ReviewScores

/**
 * Stores only the newest review of each reviewer from [remote], each given its own row number.
 */
suspend fun insertNewestReviews(db: WhoCallerDatabase, remote: List<PhoneCommentEntity>) {
    // Filtering runs before the map, so row numbers are assigned only to the reviews that are
    // kept.
    db.phoneCommentDao().insertComments(
        ReviewScores.newestReviewPerReviewer(remote).map { ReviewScores.withOwnRowNumber(it) })
}
