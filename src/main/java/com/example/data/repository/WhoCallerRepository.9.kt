package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.local.CallerDao
import com.example.data.local.PhoneCommentDao
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScore
import com.example.util.ReviewScores
import com.example.util.SafeLog

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val phoneCommentDao: PhoneCommentDao
) {
    companion object

    /**
     * Each number goes through toggleBlockStatus with false, one at a time in list order, so an
     * empty list changes nothing.
     */
    suspend fun bulkUnblockNumbers(phones: List<String>) {
        phones.forEach { phone -> toggleBlockStatus(phone, false) }
    }

    suspend fun toggleFavoriteStatus(phone: String, isFavorite: Boolean, callerName: String = "") {
        // Keeps only digits and plus signs, so "(555) 123-4567" becomes "5551234567".
        val digits = phone.replace(Regex("[^\\d+]"), "")
        // Input with no digits or plus sign returns before any lookup or write.
        if (digits.isBlank()) return
        val variants = PhoneNumberNormalizer.normalize(digits)
        try {
            val caller = callerDao.getCallerByPhone(phone, digits, variants)
            // A stored name counts only when it is non-blank, has no "Unknown" in any letter case,
            // and is not just the number itself.
            val usableStoredName = caller != null &&
                caller.name.isNotBlank() &&
                !caller.name.contains("Unknown", ignoreCase = true) &&
                caller.name != digits && caller.name != caller.phone
            // The name is picked in this order: the caller-supplied name, then the usable stored
            // name, then a FastCacheManager lookup by digits and then by variants, and otherwise
            // an empty string.
            val name = when {
                callerName.isNotBlank() && !callerName.contains("Unknown", ignoreCase = true) -> callerName
                usableStoredName -> caller!!.name
                else -> FastCacheManager.getFastName(digits) ?: FastCacheManager.getFastName(variants) ?: ""
            }
            // Write the favorite flag for this person's row.
            callerDao.setFavoriteForPerson(phone, digits, variants, isFavorite, name)
            // Keep one usable name on the stored row.
            if (caller != null && name.isNotBlank() &&
                !name.contains("Unknown", ignoreCase = true) && !usableStoredName) {
                // The copy also sets isFavorite, so this whole-row update carries the new flag
                // instead of the value read before setFavoriteForPerson.
                callerDao.updateCaller(caller.copy(name = name, isFavorite = isFavorite))
            }
            // The raw phone is passed on, and the rescore derives its own digits and variants from
            // it.
            rescoreFromLocalReviews(phone)
        } catch (e: Exception) {
            // Any failure is only logged, so callers never see an exception from this method.
            SafeLog.e("WhoCallerRepo", "toggleFavoriteStatus failed", e)
        }
    }

    // Recomputes the rating from this device's stored reviews and writes it back to the caller row.
    private suspend fun rescoreFromLocalReviews(phone: String): ReviewScore {
        val digits = phone.replace(Regex("[^\\d+]"), "")
        // Unlike toggleFavoriteStatus, the variants here are built from the raw phone, not from
        // the stripped digits.
        val variants = PhoneNumberNormalizer.normalize(phone)
        if (digits.isBlank() && variants.isBlank()) return ReviewScore.NONE
        val reviews = phoneCommentDao.getCommentsForPhoneList(phone, digits, variants)
        val score = ReviewScores.of(phone, reviews)
        callerDao.updateRatingForPhone(phone, digits, variants, score.rating, score.count)
        return score
    }

    // The rating to display for a number, derived from the stored rating/count and this
    // device's stored reviews.
    private suspend fun believedScore(phone: String, storedRating: Float, storedCount: Int): ReviewScore {
        val digits = phone.replace(Regex("[^\\d+]"), "")
        val variants = PhoneNumberNormalizer.normalize(phone)
        if (digits.isBlank() && variants.isBlank()) return ReviewScore.NONE
        val reviews = phoneCommentDao.getCommentsForPhoneList(phone, digits, variants)
        return ReviewScores.believed(phone, storedRating, storedCount, reviews)
    }

    // Stores the newest directory review per reviewer, each under its own row number
    // (`ReviewScores.withOwnRowNumber`), then removes duplicate comments.
    private suspend fun keepDirectoryReviews(phone: String) {
        val latest = ReviewScores.newestReviewPerReviewer(
            HostingerSyncService.directoryReviewsFor(phone)
        )
        // With no directory reviews, nothing is inserted and deduplication is skipped.
        if (latest.isEmpty()) return
        val ownRow = latest.map { ReviewScores.withOwnRowNumber(it) }
        phoneCommentDao.insertComments(ownRow)
        // Deduplication runs after every non-empty insert.
        phoneCommentDao.deleteDuplicateComments()
    }

}
