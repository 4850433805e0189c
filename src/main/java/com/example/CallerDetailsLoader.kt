/*
 * Fills a Compose state with caller details in two passes: an immediate value from the repository
 * or on-device cache, overlaid with an optimistic rating, then a refreshed value after syncing
 * cloud ratings. A blank or "Unknown" number clears the state, and a missing repository leaves it
 * untouched.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.data.repository.WhoCallerRepository
import com.example.util.FastCacheManager
import com.example.util.SafeLog

class CallerDetailsLoader(
    private val cleanPhone: String,
    private val activity: CallActivity,
    private val callerEntityState: MutableState<CallerEntity?>,
    private val repoState: MutableState<WhoCallerRepository?>
) {
    suspend operator fun invoke() {
        if (cleanPhone.isBlank() || cleanPhone == "Unknown") {
            callerEntityState.value = null
            return
        }
        // Nothing to look up until the repository is available.
        val repo = repoState.value ?: return

        // Show the on-device cache first, then refresh from the cloud.
        val cached = cachedCallerFor(cleanPhone)
        // The optimistic value is a pair whose first element is the rating and second the rating
        // count.
        val optimistic = FastCacheManager.getOptimisticRating(cleanPhone)
        val immediate = repo.getCallerByPhone(cleanPhone) ?: cached
        // In the first pass a positive optimistic rating always replaces the stored one; with no
        // record a minimal entity is built, so optimistic (4.5f, 3) and nothing stored yields an
        // entity rated 4.5 with 3 ratings.
        val immediateMerged = if (optimistic != null && optimistic.first > 0f) {
            (immediate ?: CallerEntity(cleanPhone, activity.nameForPhone(cleanPhone)))
                .copy(rating = optimistic.first, ratingsCount = optimistic.second)
        } else {
            immediate
        }
        callerEntityState.value = immediateMerged

        // A failed cloud fetch leaves the cached value shown above untouched.
        try {
            repo.syncCloudRatingsAndReviews(listOf(cleanPhone))
            val fresh = repo.getCallerByPhone(cleanPhone)
            // A null result after sync keeps the first-pass value on screen.
            if (fresh != null) {
                val freshOptimistic = FastCacheManager.getOptimisticRating(cleanPhone)
                // After sync the optimistic rating only fills a rating of zero or below, so a
                // cloud rating of 3.8 stays 3.8, while 0 with optimistic 4.5 shows 4.5.
                val merged = if (freshOptimistic != null && freshOptimistic.first > 0f && fresh.rating <= 0f) {
                    fresh.copy(rating = freshOptimistic.first, ratingsCount = freshOptimistic.second)
                } else {
                    fresh
                }
                callerEntityState.value = merged
            }
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "Something in this part did not work", e)
        }
    }
}

/** The caller row kept in the on-device contacts cache for [phone], if any. */
private fun cachedCallerFor(phone: String): CallerEntity? = FastCacheManager.contactsCache[phone]
