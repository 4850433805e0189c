/*
 * Waits for the activity's repository, then passes the phone, rating and comment to it unchanged,
 * signed with the session user's display name, or "You" without one.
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
  val authorName = com.example.util.SessionAuthManager.currentUser.value?.displayName?.takeIf { it.isNotBlank() } ?: "You"
  repo.addCommentAndRating(summaryPhone, rating, commentText, authorName, callerName = null)
}
