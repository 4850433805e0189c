/*
 * Waits for the activity's repository, then passes the phone, rating and comment to it unchanged.
 */
package com.example

/** Submits the user's rating and comment for the caller. */
suspend fun submitCommentAndRating(
  activity: CallActivity,
  summaryPhone: String,
  rating: Float,
  commentText: String,
) {
  val repo = activity.awaitRepository()
  repo.addCommentAndRating(summaryPhone, rating, commentText)
}
