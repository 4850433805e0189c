/*
 * Keeps the local caller table in step with incoming caller records and the shared cloud
 * directory. Each record gets the believed rating and count first, then is either merged onto the
 * stored row for the same phone or inserted as new. Batch inserts reuse that single-row path,
 * while the ignore variant passes chunks straight to the DAO. Cloud lookups fetch a caller by
 * phone and call keepDirectoryReviews before returning it.
 */
package com.example.data.repository

import com.example.data.api.CallerNameOverrides
import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallerDao
import com.example.data.model.CallerEntity
import com.example.util.SafeLog

class WhoCallerRepository(private val callerDao: CallerDao) {

    suspend fun insertCaller(caller: CallerEntity) {
        // Whether a stored row exists for this phone decides between updateCaller and insertCaller
        // below.
        val existing = callerDao.getCallerByPhone(caller.phone)
        // Store the believed score instead of the caller's own rating and count.
        var believed = believedScore(caller.phone, caller.rating, caller.ratingsCount)
        var merged = caller.copy(rating = believed.rating, ratingsCount = believed.count)
        if (existing != null) {
            // Preserve user-managed metadata (favorite, tag, notes, block) but
            // refresh the spam rating from the blended community score.
            merged = merged.copy(
                isFavorite = existing.isFavorite || merged.isFavorite,
                favoriteOrder = if (existing.isFavorite) existing.favoriteOrder else merged.favoriteOrder,
                tag = if (merged.tag.isNotBlank() && merged.tag != "Unknown") merged.tag else existing.tag,
                notes = if (merged.notes.isNotBlank()) merged.notes else existing.notes,
                isBlocked = existing.isBlocked || merged.isBlocked,
                isSpam = merged.isSpam || existing.isSpam,
                spamCategory = merged.spamCategory ?: existing.spamCategory,
                spamScore = if (merged.spamScore > 0) merged.spamScore else existing.spamScore,
                spamCategoryId = merged.spamCategoryId ?: existing.spamCategoryId,
                verdictVersion = merged.verdictVersion ?: existing.verdictVersion,
                cacheTtlSeconds = merged.cacheTtlSeconds ?: existing.cacheTtlSeconds,
            )
            callerDao.updateCaller(merged)
        } else {
            callerDao.insertCaller(merged)
        }
    }

    // Runs every caller through the single-row merge path of insertCaller.
    suspend fun insertCallers(callers: List<CallerEntity>) {
        if (callers.isEmpty()) return
        // Each caller does its own lookup, so a phone listed twice merges onto the row written for
        // its first entry.
        callers.forEach { insertCaller(it) }
    }

    // Inserts only numbers we don't have yet, in chunks of 250, and returns
    // the row ids reported by the DAO.
    suspend fun insertCallersIgnore(callers: List<CallerEntity>): List<Long> {
        if (callers.isEmpty()) return emptyList()
        // For example, 600 callers go out as chunks of 250, 250 and 100, and the ids come back in
        // chunk order.
        return callers.chunked(250).flatMap { chunk ->
            callerDao.insertCallersIgnore(chunk)
        }
    }

    // Reads the caller back from the shared directory and confirms the name
    // found there, if it has one.
    private suspend fun confirmWithCloud(phone: String, name: String) {
        try {
            // A null result or a blank name skips the confirm call.
            HostingerSyncService.getCallerFromCloud(phone)?.name
                ?.takeIf { it.isNotBlank() }
                ?.let { CallerNameOverrides.confirm(phone, it) }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so the caller never sees it.
            SafeLog.w("WhoCallerRepository", "Could not read the shared directory back to confirm the name.")
        }
    }

    suspend fun lookupCloudCaller(phone: String): CallerEntity? {
        // Errors from the cloud read propagate here, and keepDirectoryReviews runs even when the
        // result is null.
        val caller = HostingerSyncService.getCallerFromCloud(phone)
        keepDirectoryReviews(phone)
        return caller
    }

}
