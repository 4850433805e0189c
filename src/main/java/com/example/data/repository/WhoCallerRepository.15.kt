/*
 * Pulls crowd reviews and caller rows from the sync service and merges them into the local Room
 * tables and the in-memory caches. Reviews are persisted first, and each caller's rating is then
 * recomputed from the stored reviews. Cloud callers are grouped by canonical phone key, so several
 * spellings of one number resolve to a single local row. That row is looked up once, merged once
 * per cloud entry, and written to the database only after the loop finishes. Any exception is
 * logged and swallowed, and writes completed before it remain in place.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.local.CallerDao
import com.example.data.local.PhoneCommentDao
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScores
import com.example.util.SafeLog

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val phoneCommentDao: PhoneCommentDao
) {
    /**
     * Holds the merged row for one canonical key. The row is replaced after each merge, while
     * rowExists records only whether a database row was found at the first lookup, which later
     * chooses update versus insert.
     */
    private class CloudPersonRow(var row: CallerEntity?, val rowExists: Boolean)

    /**
     * Pull crowd ratings + reviews from the Hostinger mirror and persist them locally
     * via Room (Single Source of Truth).
     *
     * Merge rules (preserve the user's own data):
     *  - the user's own name and tag win when set; the local spam state decides spam;
     *  - rating is fully crowd-derived, recomputed from the stored reviews;
     *  - cloud is a best-effort mirror: reviews deleted server-side are not pruned here.
     */
    suspend fun syncCloudRatingsAndReviews(phones: List<String>) {
        try {
            val cloud = HostingerSyncService.syncAllRatingsFromCloud(phones)

            // ── Reviews: Room is the source of truth, so persist first. Then derive
            //    the rating from exactly what is now in Room. ──
            if (cloud.comments.isNotEmpty()) {
                // Keep only the NEWEST review per reviewer.
                val newestPerReviewer = ReviewScores.newestReviewPerReviewer(cloud.comments)
                phoneCommentDao.insertComments(
                    newestPerReviewer.map { ReviewScores.withOwnRowNumber(it) }
                )
                // Remove duplicate comments left in the table.
                phoneCommentDao.deleteDuplicateComments()
                // Warm the comments cache, keyed by normalized number and by each raw number.
                newestPerReviewer.groupBy { PhoneNumberNormalizer.normalize(it.phone) }
                    .forEach { (key, comments) ->
                        FastCacheManager.putCachedComments(key, comments)
                        // Each raw spelling in the group is mapped to the same whole group list,
                        // so a lookup by any spelling returns every review for the normalized
                        // number.
                        comments.forEach { c -> FastCacheManager.putCachedComments(c.phone, comments) }
                    }
            }

            // Reviews are already stored at this point, so an empty caller list ends the sync
            // without touching caller rows or caches.
            if (cloud.callers.isEmpty()) return

            // ── Ratings: merge cloud-derived fields with local metadata. Keyed by
            //    canonical phone so mismatched formats (+20100 vs 01010) still
            //    converge to one DB row. ──
            val rowsByCanonical = mutableMapOf<String, CloudPersonRow>()

            for (c in cloud.callers) {
                // Removes everything except digits and the plus sign, so a number like "+20 100-1"
                // becomes "+201001".
                val cloudDigitsOnly = c.phone.replace(Regex("[^\\d+]"), "")
                val normalized = PhoneNumberNormalizer.normalize(c.phone)
                val variations = PhoneNumberNormalizer.getVariations(c.phone)
                val phoneList = listOf(c.phone, cloudDigitsOnly, normalized)
                    .plus(variations)
                    .filter { it.isNotBlank() }
                    .distinct()
                val identityAliases = distinctCallerSpellings(phoneList)
                // If the canonical key comes out blank, the trimmed raw number is used as the key
                // instead, so the entry still gets a group of its own.
                val canonicalPhoneKey = ContactKeyRules.canonicalKey(c.phone).ifBlank { c.phone.trim() }

                // The database lookup runs only for the first cloud entry with this key. Later
                // entries with the same key merge onto the already merged row held in person.row.
                val person = rowsByCanonical.getOrPut(canonicalPhoneKey) {
                    var existing: CallerEntity? = null
                    for (phone in identityAliases) {
                        existing = callerDao.getCallerByPhone(phone)
                        if (existing != null) break
                    }
                    CloudPersonRow(existing, existing != null)
                }

                // Rating fields derived from the stored reviews for the number's spellings.
                val comments = phoneCommentDao.getCommentsForPhoneList(c.phone, cloudDigitsOnly, normalized)
                val scores = ReviewScores.of(c.phone, comments)

                val entityToWrite = if (person.row != null) {
                    val currentTag = person.row!!.tag.orEmpty()
                    val cloudTag = c.tag.orEmpty()
                    // A local tag that is set and not "Unknown" wins; otherwise the cloud tag is
                    // used under the same test. For example, local "" and cloud "Work" give
                    // "Work", while both blank give "Unknown".
                    val mergedTag = when {
                        currentTag.isNotBlank() && !currentTag.equals("Unknown", true) -> currentTag
                        cloudTag.isNotBlank() && !cloudTag.equals("Unknown", true) -> cloudTag
                        else -> "Unknown"
                    }
                    // Local spam state wins: a number the user never flagged stays clean;
                    // one flagged locally keeps its spam mark and takes the cloud category
                    // when there is one.
                    val userMarkedSpamLocally = person.row!!.isSpam || (person.row!!.spamCount != 0)
                    // A local spam mark is isSpam or a non-zero spamCount. With isSpam false and
                    // spamCount 2, the result is spam only if the cloud says spam. With no local
                    // mark, the result is never spam and the category is cleared.
                    person.row!!.copy(
                        name = person.row!!.name.ifBlank { c.name },
                        isSpam = userMarkedSpamLocally && (c.isSpam || person.row!!.isSpam),
                        spamCategory = if (userMarkedSpamLocally) (c.spamCategory ?: person.row!!.spamCategory) else null,
                        tag = mergedTag,
                        rating = scores.rating,
                        ratingsCount = scores.count
                    )
                } else {
                    // A number with no local row takes the cloud entity as is, with only the
                    // rating fields replaced by values computed from the stored reviews.
                    c.copy(
                        rating = scores.rating,
                        ratingsCount = scores.count
                    )
                }
                person.row = entityToWrite

                // Reflect the rating into every caller cache entry for this number.
                phoneList.forEach { phoneStr ->
                    val cached = FastCacheManager.contactsCache.get(phoneStr)
                    // An existing cache entry receives only spam, tag and rating fields, keeping
                    // its other fields such as name. A missing entry gets the whole merged entity.
                    if (cached != null) {
                        FastCacheManager.contactsCache.put(
                            phoneStr,
                            cached.copy(
                                isSpam = entityToWrite.isSpam,
                                tag = entityToWrite.tag,
                                rating = entityToWrite.rating,
                                ratingsCount = entityToWrite.ratingsCount
                            )
                        )
                    } else {
                        FastCacheManager.contactsCache.put(phoneStr, entityToWrite)
                    }
                }
            }

            // Each canonical key is written exactly once, whatever number of cloud entries fed
            // into it.
            rowsByCanonical.values.forEach { person ->
                val row = person.row ?: return@forEach
                if (person.rowExists) {
                    callerDao.updateCaller(row)
                } else {
                    callerDao.insertCaller(row)
                }
            }
        } catch (e: Exception) {
            // The exception is logged rather than rethrown, so callers cannot tell a failed sync
            // from a successful one.
            SafeLog.e("WhoCallerRepository", "Failed to sync cloud ratings and reviews", e)
        }
    }
}
