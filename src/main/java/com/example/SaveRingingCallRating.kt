/*
 * Saves a star rating from the ringing screen as a comment on the caller's number, then starts an
 * automatic cloud sync. It follows the same repository and author rules as the active call path,
 * differing only in its default text. Failures are logged and swallowed, and sync is skipped if
 * the save throws.
 */
package com.example

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.WhoCallerRepository
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CoroutineScope

/**
 * Star rating saved during the ringing screen, then auto cloud-sync.
 */
suspend fun Context.saveRingingCallRating(
    scope: CoroutineScope,
    callerNum: String,
    rating: Float,
    ratingText: String,
    activeCaller: CallerEntity?,
    name: String
) {
    try {
        val db = WhoCallerDatabase.getDatabase(this, scope)
        val repo = WhoCallerRepository(
            db.callerDao(),
            db.callLogDao(),
            db.spamReportDao(),
            db.phoneCommentDao()
        )
        val user = SessionAuthManager.currentUser.value
        // A missing or blank session display name makes the author You.
        val authorName = user?.displayName?.takeIf { it.isNotBlank() } ?: "You"
        // Blank text becomes a generated label with truncated stars. For example, 3.9 becomes
        // Rating: 3 Stars.
        val content = ratingText.ifBlank { "Rating: ${rating.toInt()} Stars" }
        // The vetted name from the active caller wins. The passed name is vetted only when that
        // result is blank, which also covers a null activeCaller.
        repo.addCommentAndRating(
            phone = callerNum,
            rating = rating,
            comment = content,
            authorName = authorName,
            callerName = vettedNameFor(activeCaller?.name, callerNum)
                .ifBlank { vettedNameFor(name, callerNum) }
        )
        // Sync uses the application context and a fresh preferences repository over it.
        val appCtx = applicationContext
        val prefRepo = com.example.data.repository.UserPreferencesRepository(appCtx)
        com.example.util.LocalProfileBackupManager.triggerAutoCloudSync(appCtx, db, prefRepo)
    } catch (t: Throwable) {
        // Exceptions stop here, so the ringing screen continues even when the rating was not
        // stored.
        com.example.util.SafeLog.w("CallActivity", "Something in this part did not work", t)
    }
}
