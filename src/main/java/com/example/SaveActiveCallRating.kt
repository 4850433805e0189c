/*
 * Persists the comment and stars entered on the active call screen, then starts an automatic cloud
 * sync. The author name comes from the signed-in session. The caller name prefers the stored
 * entity's vetted name. Sync runs only if the save returned without throwing. All errors are
 * logged and swallowed.
 */
package com.example

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Persist text + stars from the active call UI, then auto cloud-sync.
 */
suspend fun Context.saveActiveCallRating(
    scope: CoroutineScope,
    phone: String,
    rating: Float,
    text: String,
    activeCaller: com.example.data.model.CallerEntity?,
    name: String
) {
    try {
        val database = com.example.data.db.WhoCallerDatabase.getDatabase(this, scope)
        val repository = com.example.data.repository.WhoCallerRepository(
            database.callerDao(),
            database.callLogDao(),
            database.spamReportDao(),
            database.phoneCommentDao()
        )
        val currentUser = com.example.util.SessionAuthManager.currentUser.value
        // With no session user, or a blank display name, the comment is attributed to You.
        val authorName = currentUser?.displayName?.takeIf { it.isNotBlank() } ?: "You"
        // Blank text gets a generated label where the stars are truncated, not rounded. For
        // example, 4.7 becomes In-Call Rating: 4 Stars.
        val ratingText = text.ifBlank { "In-Call Rating: ${rating.toInt()} Stars" }
        // Falls back to the passed name only when the active caller's vetted name is blank,
        // including when activeCaller is null.
        val displayName = vettedNameFor(activeCaller?.name, phone)
            .ifBlank { vettedNameFor(name, phone) }

        repository.addCommentAndRating(
            phone = phone,
            rating = rating,
            comment = ratingText,
            authorName = authorName,
            callerName = displayName
        )

        // The application context is used for sync so it does not hold the calling screen's
        // context.
        val appCtx = applicationContext
        val prefRepo = com.example.data.repository.UserPreferencesRepository(appCtx)
        com.example.util.LocalProfileBackupManager.triggerAutoCloudSync(appCtx, database, prefRepo)
    } catch (t: Throwable) {
        com.example.util.SafeLog.w("CallActivity", "Something in this part did not work", t)
    }
}
