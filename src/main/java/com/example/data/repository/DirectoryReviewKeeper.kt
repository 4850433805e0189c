/*
 * Fetches a number's directory reviews, stores the newest per reviewer, then recomputes and writes
 * that caller's rating from all stored comments. Every step shares one try, so any failure is
 * logged and gives null.
 */
package com.example.data.repository

import android.content.Context

import com.example.data.api.HostingerSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScores
import com.example.util.SafeLog

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the shared directory's reviews for a phone number in the local database: stores the newest
 * review per reviewer under its own row number, removes duplicates, then recomputes the caller row's
 * rating and returns the updated caller row.
 */
object DirectoryReviewKeeper {
    /** Returns the updated caller row, or null if keeping the reviews failed. */
    suspend fun keep(
        context: Context,
        scope: CoroutineScope = WhoCallerDatabase.applicationScope,
        phone: String,
    ): CallerEntity? {
        try {
            val database = WhoCallerDatabase.getDatabase(context, scope)
            val reviews = ReviewScores.newestReviewPerReviewer(HostingerSyncService.directoryReviewsFor(phone))
            if (reviews.isNotEmpty()) {
                database.phoneCommentDao().insertComments(
                    reviews.map { ReviewScores.withOwnRowNumber(it) }
                )
                // Runs only after an insert; when nothing was fetched the comment table is left
                // untouched.
                database.phoneCommentDao().deleteDuplicateComments()
            }
            // Lookups use the raw phone, its digits with any plus kept, and the normalized key, so
            // rows stored in any form match; e.g. "+1 (555) 010" gives "+1555010".
            val digits = phone.replace(Regex("[^\\d+]"), "")
            val phoneKey = PhoneNumberNormalizer.normalize(phone)
            val score = ReviewScores.of(
                phone,
                database.phoneCommentDao().getCommentsForPhoneList(phone, digits, phoneKey)
            )
            // The score comes from every stored comment, so it is rewritten even when the fetch
            // returned nothing.
            database.callerDao().updateRatingForPhone(phone, digits, phoneKey, score.rating, score.count)
            return database.callerDao().getCallerByPhone(phone, digits, phoneKey)
        } catch (error: Exception) {
            SafeLog.w("DirectoryReviewKeeper", "The reviews could not be kept", error)
            return null
        }
    }
}
