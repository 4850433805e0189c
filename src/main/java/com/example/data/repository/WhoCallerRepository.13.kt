/*
 * Records a user's rating and comment for a phone number and keeps three stores in step: the local
 * database, the in-memory cache and, for account holders, a cloud copy. Each number is looked up
 * under three keys: the number as given, its bare digits and its normalized form, so any of these
 * spellings finds it. The author's earlier review is replaced, the new one inserted and cached,
 * and the average and count recomputed. Those figures are then written onto the caller row, which
 * is created if absent, before the review is pushed to the cloud.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallerDao
import com.example.data.dao.PhoneCommentDao
import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewIdentity
import java.util.Locale

/**
 * Holds no state of its own; all persistence goes through the two DAOs and the shared cache
 * objects.
 */
class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val phoneCommentDao: PhoneCommentDao
) {

    // ─── Comments ──────────────────────────────────────────────────────────────

    suspend fun addCommentAndRating(phone: String, rating: Float, comment: String, authorName: String, callerName: String?) {
        // If normalization yields nothing, the input is kept with only digits and plus signs, so
        // "(555) 123-4567" becomes "5551234567".
        var normPhone = PhoneNumberNormalizer.normalize(phone)
        if (normPhone.isBlank()) {
            normPhone = phone.replace(Regex("[^0-9+]"), "")
        }
        val rawDigits = phone.replace(Regex("[^0-9]"), "")
        // Input with no digits at all, such as a plain name, is ignored here.
        if (normPhone.isBlank() && rawDigits.isBlank()) return
        if (phone.equals("Unknown", ignoreCase = true) || phone.equals("Unknown Caller", ignoreCase = true) || phone.equals("Unknown Number", ignoreCase = true)) return

        // One review per account: drop any prior local row for this
        // number+author so we never hold two.
        phoneCommentDao.deleteCommentsByPhoneAndAuthor(phone, rawDigits, normPhone, authorName)

        // The id and the timestamp come from two separate clock readings taken in the same moment.
        val newComment = PhoneCommentEntity(
            id = System.currentTimeMillis(),
            phoneNumber = normPhone,
            rating = rating,
            comment = comment,
            authorName = authorName,
            timestamp = System.currentTimeMillis()
        )
        phoneCommentDao.insertComment(newComment)

        // Update the memory cache of comments with the new review
        val cachedComments = FastCacheManager.getCachedComments(normPhone)?.toMutableList() ?: mutableListOf()
        // The author match ignores case, so the cache holds at most one review per author, and the
        // newest review goes to the front.
        cachedComments.removeAll { it.authorName.equals(authorName, ignoreCase = true) }
        cachedComments.add(0, newComment)
        FastCacheManager.putCachedComments(phone, cachedComments)
        if (rawDigits.isNotBlank()) FastCacheManager.putCachedComments(rawDigits, cachedComments)
        if (normPhone.isNotBlank()) FastCacheManager.putCachedComments(normPhone, cachedComments)

        // Recalculate average rating and comment count to update database and memory instantly
        val avg = phoneCommentDao.getAverageRating(phone, rawDigits, normPhone)
        val count = phoneCommentDao.getCommentCount(phone, rawDigits, normPhone)
        // Formatting with a US locale always gives a dot separator that toFloatOrNull can parse,
        // so 3.666 becomes 3.7. With no reviews the rating is 0.
        val fastAvg = if (count > 0 && avg != null) {
            String.format(Locale("en", "US"), "%.1f", avg).toFloatOrNull() ?: avg
        } else 0.0f

        // Instantly set the optimistic rating in hot memory cache
        FastCacheManager.putOptimisticRating(phone, fastAvg, count)
        if (rawDigits.isNotBlank()) FastCacheManager.putOptimisticRating(rawDigits, fastAvg, count)
        if (normPhone.isNotBlank()) FastCacheManager.putOptimisticRating(normPhone, fastAvg, count)

        // The new average and count go onto every caller row matching any of the three keys.
        callerDao.updateRatingForPhone(
            phone,
            rawDigits,
            normPhone,
            fastAvg,
            count
        )

        // Insert a baseline CallerEntity if none exists to store the rating locally
        val existingCaller = callerDao.getCallerByPhone(phone, rawDigits, normPhone)
        if (existingCaller == null) {
            // A usable caller name is kept unless it is blank or contains "Unknown". Otherwise the
            // normalized number is used, and failing that the literal "Unknown".
            val fallbackName = if (callerName != null && callerName.isNotBlank() && !callerName.contains("Unknown", ignoreCase = true)) {
                callerName
            } else if (normPhone.isNotBlank()) {
                normPhone
            } else {
                "Unknown"
            }
            callerDao.insertCaller(
                CallerEntity(
                    phoneNumber = normPhone,
                    name = fallbackName,
                    averageRating = fastAvg,
                    commentCount = count
                )
            )
        }

        // If the user has an account, push the review to the cloud and, on
        // success, rescore from the local reviews. A failed push keeps the
        // optimistic local rating.
        if (ReviewIdentity.hasAccount()) {
            // The cloud copy is keyed by the normalized number only and carries the signed-in
            // account's phone.
            val result = HostingerSyncService.pushCommentToCloud(
                phoneNumber = normPhone,
                rating = rating,
                comment = comment,
                authorName = authorName,
                contactName = callerName,
                accountPhone = ReviewIdentity.accountPhone()
            )
            if (result.isSuccess) rescoreFromLocalReviews(phone)
        }
    }

}
