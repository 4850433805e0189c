/*
 * Resolves a phone number to a caller record, answering from the stored row when its name is
 * usable and its verdict is still fresh, and otherwise asking the cloud. The number is reduced to
 * three forms: the raw text, digits with plus, and the normalized form. All three are passed to
 * the DAO query and used as keys in the fast name cache. When the cloud returns a name or a spam
 * signal, a merged row is inserted or updated and its name cached under each form; otherwise the
 * stored row comes back only if its name passes the usability rules.
 */
package com.example.data.repository

import com.example.data.api.CallerNameOverrides
import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallerDao
import com.example.data.model.CallerEntity
import com.example.util.CallerNameRules
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScore
import com.example.util.VerdictFreshness

// Suspending lookup of a caller by phone number: merges the local directory record, the cloud
// answer and the review scores, then stores the result and returns it.
class WhoCallerRepository(private val callerDao: CallerDao) {

    suspend fun getCallerByPhone(phone: String): CallerEntity? {
        // Keeps only digits and plus signs, so "+91 98765-43210" becomes "+919876543210".
        val digitsOnly = phone.replace(Regex("[^\\d+]"), "")
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // Gives up only when neither the stripped form nor the normalized form has any content.
        if (digitsOnly.isBlank() && normalized.isBlank()) return null

        // System placeholders are never a real caller.
        if (phone.equals("Unknown", true) || phone.equals("Unknown Caller", true) ||
            phone.equals("Unknown Number", true)
        ) return null

        // Only trust the stored row if it genuinely answers for THIS number; otherwise
        // ignore it and work from the cloud.
        val local = callerDao.getCallerByPhone(phone, digitsOnly, normalized)
            ?.takeIf { CallerNameRules.rowAnswersForNumber(it.phone, phone) }
        val localName = local?.name.orEmpty()
        // A stored name forces a cloud lookup when it is blank, its digits equal the stripped
        // number, it fails the usability rules, or it is a placeholder or starts with "Verified
        // User".
        val localNameNeedsLookup =
            localName.isBlank() ||
                localName.replace(Regex("[^0-9]"), "") == digitsOnly ||
                !CallerNameRules.isUsableCallerName(localName, phone) ||
                localName.equals("Unknown", true) ||
                localName.equals("Unknown Caller", true) ||
                localName.equals("Unknown Number", true) ||
                localName.startsWith("Verified User", true)
        // A cached verdict older than its freshness TTL is stale and gets re-checked in the cloud.
        val cachedVerdictExpired = local != null && VerdictFreshness.isExpired(local, System.currentTimeMillis())

        // A real cached name is the fastest answer, but only while it is fresh.
        if (local != null && !localNameNeedsLookup && !cachedVerdictExpired) {
            // This fast path makes no cloud call and writes no cache.
            return local
        }

        // Not cached (or stale) — query the cloud directly by number.
        val truth = HostingerSyncService.getCallerFromCloud(phone)
        // A nameless cloud record still counts as an answer when it flags spam or has a positive
        // spam score, so spam-only results go on to the merge below.
        val hasSpamSignal = truth != null && (truth.isSpam || truth.spamScore > 0)
        if (truth == null || (truth.name.isBlank() && !hasSpamSignal)) {
            // Cloud has nothing. Keep a cached name if we have one; otherwise Unknown.
            if (local != null && truth != null && cachedVerdictExpired) {
                // The stale row takes over the cloud's verdict version.
                val invalidated = local.copy(verdictVersion = truth.verdictVersion)
                // The row is saved with the new verdict version even when its name is unusable; in
                // that case null is returned afterwards.
                callerDao.updateCaller(invalidated)
                return if (CallerNameRules.isUsableCallerName(local.name, phone)) invalidated else null
            }
            // Reached when the cloud returned nothing, when no row is stored, or when the stored
            // verdict had not expired.
            return if (local != null && CallerNameRules.isUsableCallerName(local.name, phone)) local else null
        }

        // A local name override that differs from the cloud name wins; otherwise the cloud
        // name is confirmed and used.
        val localFix = CallerNameOverrides.localNameFor(phone)
        val confirmedName = truth.name
        val mergedName =
            if (localFix != null && !localFix.equals(confirmedName, ignoreCase = true)) {
                // An override wins only when it differs ignoring case; an equal override takes the
                // confirm branch instead.
                localFix
            } else {
                CallerNameOverrides.confirm(phone, confirmedName)
                confirmedName
            }.let { name ->
                when {
                    // Usability is checked after the choice, so a bad override or cloud name falls
                    // back to the stored name, and then to an empty string.
                    CallerNameRules.isUsableCallerName(name, phone) -> name
                    local != null && CallerNameRules.isUsableCallerName(local.name, phone) -> local.name
                    else -> ""
                }
            }

        keepDirectoryReviews(phone)
        val believed = believedScore(phone, truth.rating, truth.ratingsCount)

        if (local == null) {
            // A new row takes the cloud record with the merged name and believed score.
            val fresh = truth.copy(
                name = mergedName,
                rating = believed.rating,
                ratingsCount = believed.count
            )
            // The new row is the cloud record with only the name, rating and ratings count
            // replaced.
            callerDao.insertCaller(fresh)
            FastCacheManager.putFastName(phone, mergedName)
            // Cache under every form of the number that lookups may use.
            FastCacheManager.putFastName(digitsOnly, mergedName)
            if (normalized.isNotBlank()) FastCacheManager.putFastName(normalized, mergedName)
            rescoreFromLocalReviews(phone)
            return fresh
        }
        // The fetched freshness TTL must reach the cache row too.
        val updated = local.copy(
            name = mergedName,
            isSpam = local.isSpam || truth.isSpam,
            spamCategory = truth.spamCategory ?: local.spamCategory,
            spamCategoryId = truth.spamCategoryId ?: local.spamCategoryId,
            spamScore = if (truth.spamScore > 0) truth.spamScore else local.spamScore,
            isVerified = local.isVerified || truth.isVerified,
            tag = if (local.tag.isBlank() || local.tag == "Unknown") truth.tag else local.tag,
            location = if (local.location.isBlank() || local.location == "India") truth.location else local.location,
            carrier = if (local.carrier.isBlank() || local.carrier == "Mobile Network") truth.carrier else local.carrier,
            rating = believed.rating,
            ratingsCount = believed.count,
            cacheTtlSeconds = truth.cacheTtlSeconds ?: local.cacheTtlSeconds,
            // The verdict version this fetched verdict represents, falling back to the cached one.
            verdictVersion = truth.verdictVersion ?: local.verdictVersion
        )
        // Spam and verified flags can only be switched on here. The cloud's category, score, TTL
        // and version replace the stored ones only when present or positive. Tag, location and
        // carrier take the cloud value only when the stored one is blank or the listed default.
        callerDao.updateCaller(updated)
        FastCacheManager.putFastName(phone, mergedName)
        FastCacheManager.putFastName(digitsOnly, mergedName)
        if (normalized.isNotBlank()) FastCacheManager.putFastName(normalized, mergedName)
        rescoreFromLocalReviews(phone)
        // The in-memory merged row is returned, not a fresh read from the DAO.
        return updated
    }
}
