/*
 * Builds a rating-and-comment record for a phone number, inserts it, and then shows a confirmation
 * on the main thread. Any exception is logged and swallowed, so the notice appears only after a
 * successful insert.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.PhoneCommentEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ReviewIdentity
import com.example.util.SafeLog

internal suspend fun savePhoneComment(targetPhone: String, rating: Float, comment: String, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository, context: Context) {
    try {
        val comment_item = PhoneCommentEntity(
            phone = targetPhone,
            rating = rating,
            comment = comment,
            authorName = ReviewIdentity.displayName().ifBlank { 
                userPrefs.getUserProfileNameSync().ifBlank { 
                    userPrefs.getUserProfileEmailSync().substringBefore("@").ifBlank { "Verified Reviewer" }
                }
            },
            timestamp = System.currentTimeMillis()
        )
        db.phoneCommentDao().insertComment(comment_item)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            showRatingSavedNotice(context)
        }
    } catch (e: Exception) {
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
