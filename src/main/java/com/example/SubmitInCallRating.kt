/*
 * Saves a star rating given during a call as a rating comment for the phone number. It builds a
 * repository over the Room DAOs, picks an author name from the stored profile, and writes the
 * rating. Any failure is logged and swallowed, so callers never see an exception.
 */
package com.example

import kotlinx.coroutines.CoroutineScope

/**
 * Save an in-call rating from the full-screen dialer controls.
 */
suspend fun android.content.Context.submitInCallRating(scope: CoroutineScope, phone: String, rating: Int, name: String) {
    try {
        val db = com.example.data.db.WhoCallerDatabase.getDatabase(this, scope)
        val repo = com.example.data.repository.WhoCallerRepository(
            db.callerDao(),
            db.callLogDao(),
            db.spamReportDao(),
            db.phoneCommentDao()
        )
        val prefsRepo = com.example.data.repository.UserPreferencesRepository(this)
        // A blank profile name falls back to the email's local part. For example, jo@host gives
        // jo, and an email with no @ is used whole. A blank result becomes Verified Reviewer.
        val displayName = prefsRepo.getUserProfileNameSync().ifBlank {
            val email = com.example.data.repository.UserPreferencesRepository(this).userProfileEmailSync
            email.substringBefore("@").ifBlank { "Verified Reviewer" }
        }
        repo.addCommentAndRating(
            phone = phone,
            rating = rating.toFloat(),
            comment = "In-Call Rating",
            authorName = displayName,
            callerName = name
        )
    } catch (t: Throwable) {
        // Catching Throwable keeps dialer controls alive on database or repository errors, but the
        // rating is then silently lost.
        com.example.util.SafeLog.w("CallActivity", "Something in this part did not work", t)
    }
}
