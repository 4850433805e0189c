/*
 * Chooses which caller spellings to use as lookup terms by expanding each into the terms it
 * reaches and dropping spellings that add nothing new. It also holds a call-log time window and
 * the columns read from device call rows.
 *
 * Exposes the app's caller, call-log, spam-report and comment data as flows read straight from the
 * DAOs, with a few mapped or merged views on top. getCommentsForPhone always answers from the
 * local comment table. At most once per minute per canonical number, it also starts a background
 * job that pulls cloud reviews and inserts the ones not already stored. The results reach readers
 * only through those inserts. Two byte-bounded LRU caches hold small shared state: per-number
 * fetch times on the instance, and pending cloud name writes in the companion, shared by all
 * instances.
 */
package com.example.data.repository

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.example.data.api.CallerNameOverrides
import com.example.data.api.HostingerSyncService
import com.example.data.api.syncAllRatingsFromCloudBlock
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.dao.PhoneCommentDao
import com.example.data.dao.SpamReportDao
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity
import com.example.data.model.ContactBookMerge
import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import com.example.data.model.SpamReportEntity
import com.example.util.ByteBoundedLruCache
import com.example.util.CallLogLoadingPlan
import com.example.util.CallLogOrdering
import com.example.util.CallerNameRules
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewIdentity
import com.example.util.ReviewScore
import com.example.util.ReviewScores
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import com.example.util.VerdictFreshness
import java.util.Locale
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Time window, in milliseconds, for matching against device call-log rows.
private const val CALL_LOOK_AROUND_MS = 5L * 60_000L

internal val DEVICE_CALL_PROJECTION = arrayOf(
    "_id",
    "number",
    "name",
    "type",
    "date",
    "duration",
    "subscription_id",
)

/**
 * Every non-blank spelling of [spellings] whose reachable terms are not all
 * already covered by earlier spellings, in order.
 */
internal fun distinctCallerSpellings(spellings: List<String>): List<String> {
    val out = mutableListOf<String>()
    val reached = HashSet<String>()
    for (spelling in spellings) {
        // Blank spellings are skipped entirely.
        if (spelling.isBlank()) continue
        val rows = callerRowsReachedBy(spelling)
        // A spelling's own raw text is always among its terms, so it is dropped only when that
        // text matches an earlier term and its other terms are covered too; an exact repeat is
        // dropped.
        if (reached.containsAll(rows)) continue
        out += spelling
        reached += rows
    }
    return out
}

/**
 * The lookup terms a spelling covers: the spelling itself, its form with
 * everything but digits and '+' stripped, and, for normalized numbers of at
 * least seven characters, the normalized number with common prefixes.
 */
private fun callerRowsReachedBy(spelling: String): Set<String> {
    // The '+' is kept, so "+1 (555) 0100" becomes "+15550100".
    val digits = spelling.replace(Regex("[^\\d+]"), "")
    val n = PhoneNumberNormalizer.normalize(spelling)
    return buildSet {
        add(spelling)
        if (digits.isNotEmpty()) add(digits)
        // Normalized results shorter than seven characters get no prefixed variants.
        if (n.length >= 7) {
            add(n)
            add("+91$n")
            add("91$n")
            add("0$n")
            add("+1$n")
        }
    }
}

/**
 * Holds no data of its own beyond the fetch-time cache and a volatile mark; every list comes from
 * one of the four DAOs passed in.
 */
class WhoCallerRepository(
    private val callerDao: CallerDao,
    internal val callLogDao: CallLogDao,
    private val spamReportDao: SpamReportDao,
    private val phoneCommentDao: PhoneCommentDao
) {
    val allCallers = callerDao.getAllCallers()
    /**
     * Each emitted caller is copied with isContact set to true, so rows from this query always
     * carry the flag whatever the stored value.
     */
    val contacts = callerDao.getContacts().map { list ->
        list.map { it.copy(isContact = true) }
    }.onEach { }
    val spammers = callerDao.getSpammers()
    val blockedCallers = callerDao.getBlockedCallers()
    /**
     * Same pattern as contacts: every row from this query is copied with isFavorite forced to
     * true.
     */
    val favoriteCallers = callerDao.getFavoriteCallers().map { list ->
        list.map { it.copy(isFavorite = true) }
    }.onEach { }
    val allCallLogs = callLogDao.getAllCallLogs()
    val missedCalls = callLogDao.getMissedCalls()
    val incomingCalls = callLogDao.getIncomingCalls()
    val outgoingCalls = callLogDao.getOutgoingCalls()
    val spamCalls = callLogDao.getSpamCalls()
    val spamReports = spamReportDao.getAllSpamReports()
    val recentComments = phoneCommentDao.getAllRecentComments()

    private val _lastImportOutcome = MutableStateFlow<CallLogImportOutcome?>(null)
    val lastImportOutcome = _lastImportOutcome.asStateFlow()

    // Last comment-fetch time per canonical phone number, held in an LRU cache
    // bounded by the estimated byte size of its entries.
    private val lastCommentsFetchMap = ByteBoundedLruCache<String, Long>(COMMENTS_FETCH_COOLDOWN_BYTES) { key, _ ->
        // Key length plus 8 bytes for the Long value.
        key.length + 8L
    }

    val allCallersWithNotes = callerDao.getAllCallersWithNotes()

    /**
     * Clamps the requested window, so 0 or a negative size becomes 1 and 2,000,000 becomes
     * 1,000,000.
     */
    fun callLogWindow(size: Int): Flow<List<CallLogEntity>> =
        callLogDao.getRecentCallLogsFlow(size.coerceIn(1, 1_000_000))

    /**
     * combine emits only after both queries have emitted once, then again on every change to
     * either. A call in both lists is kept once by id, ordered newest first and cut to limit, so
     * 500 spam plus 500 blocked rows still yield at most 500.
     */
    fun blockedOrSpamNumbers(limit: Int = 500): Flow<List<CallLogEntity>> {
        return callLogDao.getSpamFlaggedCalls(limit)
            .combine(callLogDao.getBlockedCalls(limit)) { a, b ->
                (a + b).distinctBy { it.id }
                    .sortedByDescending { it.timestamp }
                    .take(limit)
            }
    }

    fun getCommentsForPhone(phone: String): Flow<List<PhoneCommentEntity>> {
        // Keeps digits only, so "+1 (555) 010" becomes "1555010".
        val cleanPhone = phone.replace("[^0-9]".toRegex(), "")
        val canonical = PhoneNumberNormalizer.normalize(phone)
        // Gives up only when both forms are blank; if either has content, the lookup goes on.
        if (cleanPhone.isBlank() && canonical.isBlank()) return flowOf(emptyList())

        // The three placeholder labels, in any letter case, skip both the cloud fetch and the
        // local query.
        if (!phone.equals("Unknown", ignoreCase = true) &&
            !phone.equals("Unknown Caller", ignoreCase = true) &&
            !phone.equals("Unknown Number", ignoreCase = true)) {
            val now = System.currentTimeMillis()
            val lastFetch = lastCommentsFetchMap[canonical] ?: 0L
            // A missing entry counts as time 0, so the first request for a number always fetches.
            // The stamp is written before the job starts, so repeat calls within 60 s, and retries
            // after a failed fetch, do nothing.
            if (now - lastFetch > 60000) {
                lastCommentsFetchMap[canonical] = now
                // This scope is created fresh on each fetch and has no link to whoever collects
                // the returned flow.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Ensure any duplicate entries in the DB are cleaned up
                        phoneCommentDao.deduplicateComments()
                        
                        val cloudComments = ReviewScores.newestReviewPerReviewer(
                            HostingerSyncService.fetchCommentsFromCloud(phone)
                        )
                        if (cloudComments.isNotEmpty()) {
                            val localComments = phoneCommentDao.getCommentsForPhoneList(
                                phone,
                                cleanPhone,
                                canonical
                            )
                            // The match key is the trimmed, lowercased author, then ":::", then
                            // the trimmed comment, so author "Ann " and text "Spam!" give
                            // "ann:::Spam!". Comment text keeps its case.
                            val knownKeys = localComments.map { 
                                "${it.authorName.trim().lowercase()}:::${it.comment.trim()}" 
                            }.toSet()
                            
                            // Skip cloud reviews already stored locally (same author and text).
                            val toInsert = cloudComments
                                .filter {
                                    val key = "${it.authorName.trim().lowercase()}:::${it.comment.trim()}"
                                    !knownKeys.contains(key)
                                }

                            if (toInsert.isNotEmpty()) {
                                // Only new reviews get renumbered through
                                // ReviewScores.withOwnRowNumber before the bulk insert.
                                val numbered = toInsert.map { ReviewScores.withOwnRowNumber(it) }
                                phoneCommentDao.insertComments(numbered)
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure in dedup, fetch or insert ends up here and is only logged.
                        SafeLog.w("WhoCallerRepository", "Something in this part did not work", e)
                    }
                }
            }
            // Passes the raw, digit-only and canonical forms of the number to the local query.
            return phoneCommentDao
                .getCommentsForPhone(phone, cleanPhone, canonical)
                .onEach { }
        }
        return flowOf(emptyList())
    }

    fun searchCallers(query: String) = callerDao.searchCallers(query)

    suspend fun updateCallerNotes(phone: String, notes: String) {
        callerDao.updateCallerNotes(phone, notes)
    }

    fun getCallLogsByType(type: String) = callLogDao.getCallLogsByType(type)
    /**
     * Volatile makes a value set on one thread visible to coroutines on other threads.
     */
    @Volatile
    internal var deviceHistoryMark: DeviceHistoryMark? = null

    companion object {
        /**
         * Byte budgets for the two LRU caches, measured by each cache's own size estimate.
         */
        private const val COMMENTS_FETCH_COOLDOWN_BYTES = 65536L
        private const val PENDING_CLOUD_WRITE_BYTES = 32768L

        /**
         * SupervisorJob keeps one failed child from cancelling the scope or its other children.
         */
        private val cloudWriteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Pending cloud name writes, bounded by the estimated byte size of their entries.
        private val pendingCloudWrites =
            ByteBoundedLruCache<String, PendingCloudWrite>(PENDING_CLOUD_WRITE_BYTES) { key, value ->
                key.length.toLong() + value.name.length + 64L
            }
        private const val TAG = "WhoCallerRepo"
    }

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

    /**
     * Stores a name for a caller on this phone, then sends it to the shared
     * caller directory in the background.
     */
    suspend fun suggestName(phone: String, name: String) {
        // Digits-only and short forms of the number, used to match its stored variants.
        val digits = Regex("[^\\d+]").replace(phone, "")
        // Example: "+1 (555) 123-4567" gives digits "+15551234567", and the shortKey is its last
        // ten characters, "5551234567".
        val shortKey = if (digits.length >= 7) digits.takeLast(10) else PhoneNumberNormalizer.normalize(digits)
        val cleaned = name.trim()
        // A blank name returns before anything is written.
        if (cleaned.isBlank()) return
        // The canonical key of the number, or the trimmed number when it has none.
        val canonicalKey = ContactKeyRules.canonicalKey(phone)
        val personKey = if (canonicalKey.isNotEmpty()) canonicalKey else phone.trim()
        if (personKey.isBlank()) return
        CallerNameOverrides.record(phone, cleaned)
        callerDao.updateCallerNameAcrossVariants(phone, digits, shortKey, cleaned)
        // A caller row that matches any form of the number gets the new name. Otherwise a row
        // keyed by personKey is inserted, with both flags false.
        callerDao.getCallerByPhone(phone, digits, shortKey)?.let {
            callerDao.updateCaller(it.copy(name = cleaned))
        } ?: callerDao.insertCaller(
            com.example.data.model.CallerEntity(
                personKey,
                cleaned,
                isBlocked = false,
                isSpam = false
            )
        )
        callLogDao.updateCallerNameForPhone(phone, digits, shortKey, cleaned)
        FastCacheManager.putFastName(phone, cleaned)
        // The name is cached under each form of the number, so a lookup by any form finds it.
        FastCacheManager.putFastName(digits, cleaned)
        if (shortKey.isNotBlank()) {
            FastCacheManager.putFastName(shortKey, cleaned)
        }
        // suggestName does not wait for the cloud write. A failed write is only logged, and the
        // name stays on this phone.
        cloudWriteScope.launch {
            if (pushCallerNameToCloud(phone, cleaned).isFailure) {
                SafeLog.w("WhoCallerRepository", "The name did not reach the shared directory yet; it stays on this phone.")
            }
        }
    }

    /**
     * Pushes a manual caller name to the shared caller directory. Callers saving the
     * same name for the same person share one write that is still on its way.
     */
    suspend fun pushCallerNameToCloud(phone: String, name: String): Result<Unit> {
        val cleaned = name.trim()
        if (cleaned.isBlank()) return Result.failure(IllegalArgumentException("The name was empty"))

        // Key the in-flight write by the person key of the number.
        val personKey = CallerNameOverrides.personKeyFor(phone)
            .takeIf { it.isNotEmpty() } ?: return Result.failure(IllegalArgumentException("The number is not a number"))

        // A pending write is reused only when its name matches, ignoring case. A different name
        // starts a new write and replaces the map entry. The earlier write keeps running.
        val pending = synchronized(pendingCloudWrites) {
            pendingCloudWrites[personKey]
                ?.takeIf { it.name.equals(cleaned, ignoreCase = true) }
                ?: PendingCloudWrite(
                    name = cleaned,
                    outcome = cloudWriteScope.async {
                        writeNameToCloud(phone, cleaned)
                    }
                ).also { pendingCloudWrites[personKey] = it }
        }

        return try {
            pending.outcome.await()
        } finally {
            synchronized(pendingCloudWrites) {
                // The identity check keeps an older write that finishes late from removing a newer
                // write that replaced it.
                if (pendingCloudWrites[personKey] === pending) pendingCloudWrites.remove(personKey)
            }
        }
    }

    private suspend fun writeNameToCloud(phone: String, name: String): Result<Unit> {
        val outcome = com.example.data.api.HostingerSyncService.suggestCallerName(phone, name)
        // confirmWithCloud runs only after a successful write. The result of suggestCallerName is
        // returned either way.
        return outcome.also { if (it.isSuccess) confirmWithCloud(phone, name) }
    }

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

    /**
     * Saves or updates a contact record. If the old phone ≠ new phone, the old DB records are cleaned up first, then the caller row and call logs are updated for the new number.
     */
    suspend fun saveOrUpdateContact(phone: String, name: String, tag: String, notes: String, oldPhone: String?) {
        val cleanName = name.trim()
        val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
        // Keeps the last ten characters for numbers of seven or more, e.g. "(415) 555-0123" →
        // "4155550123", "+14155550123" → "4155550123"; shorter input goes through the normalizer.
        val normalized = if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(cleanPhone)

        // Step 1: If old phone ≠ new phone — clean up old DB records and cached names
        if (!oldPhone.isNullOrBlank() && oldPhone != phone) {
            val cleanOldNumber = oldPhone.replace(Regex("[^\\d+]"), "")
            // Both the raw and the stripped old forms are deleted, since either may be the stored
            // key.
            callerDao.deleteCallerByPhone(oldPhone)
            if (cleanOldNumber.isNotBlank()) {
                callerDao.deleteCallerByPhone(cleanOldNumber)
            }
            FastCacheManager.removeFastName(oldPhone)
            if (cleanOldNumber.isNotBlank()) {
                FastCacheManager.removeFastName(cleanOldNumber)
            }
        }

        // Step 2: Update name in ALL variants of this number in the caller table
        callerDao.updateCallerNameAcrossVariants(phone, cleanPhone, normalized, cleanName)

        // Step 3: Resolve the exact caller row for response/notes
        val caller = callerDao.getCallerByPhone(phone, cleanPhone, normalized)
        val canonicalKey = ContactKeyRules.canonicalKey(phone)
        val storageKey = canonicalKey.ifEmpty { phone.trim() }
        // Reusing the found row's key makes the insert overwrite it instead of adding a second
        // row.
        val targetPhone = caller?.phone ?: storageKey

        // Step 4: Write the final caller DB row with the correct name and tag
        val baseEntity = caller ?: CallerEntity(
            phone = storageKey, name = cleanName
        )
        val updatedCaller = baseEntity.copy(
            phone = targetPhone,
            name = cleanName,
            isSpam = false,
            isContact = true,
            tag = tag.ifBlank { caller?.tag ?: "" },
            notes = notes.ifBlank { caller?.notes ?: "" }
        )
        callerDao.insertCaller(updatedCaller)
        // Rows still keyed by the raw or stripped input, when that differs from the written key,
        // are removed so only one row remains.
        val exactRowsToClear = listOf(phone, cleanPhone)
            .filter { it.isNotBlank() && it != targetPhone }
            .distinct()
        exactRowsToClear.forEach { rawOrAlias ->
            callerDao.deleteCallerRowByExactPhone(rawOrAlias)
        }

        // Step 5: Update call history instantly
        callLogDao.updateCallerNameForPhone(phone, cleanPhone, normalized, cleanName)
        // A blank tag leaves existing call-log tags untouched.
        if (tag.isNotBlank()) {
            callLogDao.updateCallLogTag(phone, cleanPhone, normalized, tag)
        }

        // Step 6: Update instant cache & refresh UI cache
        FastCacheManager.putFastName(phone, cleanName)
        if (cleanPhone.isNotBlank()) FastCacheManager.putFastName(cleanPhone, cleanName)
        if (normalized.isNotBlank()) FastCacheManager.putFastName(normalized, cleanName)
        FastCacheManager.clearCanonicalNameCache()
        ContactLookupHelper.clearCache()
    }
    /**
     * Upserts contacts read from the phonebook, removes duplicate keys,
     * and synchronizes contact names into the matching call logs.
     */
    suspend fun upsertContactsFromPhonebook(contacts: List<CallerEntity>) {
        // An empty list returns before any DAO or cache call.
        if (contacts.isEmpty()) return

        val existing = try {
            callerDao.getAllCallersList()
        } catch (_: Exception) {
            // A failed read falls through with no existing rows.
            emptyList()
        }
        val result = ContactBookMerge.merge(existing, contacts)
        if (result.rejectedCount > 0) {
            // Contacts whose phone is not a number are not filed; log how many.
            SafeLog.w(
                "WhoCallerRepository",
                "Phonebook read held ${result.rejectedCount} contact(s) " +
                    "that are not a number; they were not filed",
            )
        }
        val cleanContacts = result.rowsToWrite
        // This return comes before the deletes, so when nothing is left to write, duplicate keys
        // are neither deleted nor removed from the cache.
        if (cleanContacts.isEmpty()) return

        // Each duplicate key is removed from the table and the cache before the merged rows are
        // cached and inserted.
        result.duplicateKeysToRemove.forEach { reference ->
            callerDao.deleteCallerRowByExactPhone(reference)
            FastCacheManager.removeContact(reference)
        }

        // Save internal memory cache
        FastCacheManager.updateContacts(cleanContacts)

        // Insert in chunks of 500
        cleanContacts.chunked(500).forEach { chunk ->
            callerDao.insertCallers(chunk)
        }

        // Restore and propagate tags/notes across normalized mappings
        try {
            // Both calls share one try, so if tag propagation fails, note propagation is skipped
            // for this run.
            callerDao.restoreAndPropagateTagsAcrossNormalizedMappings()
            callerDao.restoreAndPropagateNotesAcrossNormalizedMappings()
        } catch (e: Exception) { SafeLog.w("WhoCallerRepository", "Something in this part did not work", e) }

        // Update contact names in the call logs whose number matches an updated contact
        try {
            val existingCallLogs = callLogDao.getAllCallLogsList()
            if (existingCallLogs.isNotEmpty()) {
                // Build a phone -> contact name map (covering exact, cleaned, normalized and last-digit formats)
                val phoneToContactName = mutableMapOf<String, String>()
                for (c in cleanContacts) {
                    // Blank names and "Unknown" in any letter case get no key, so they never
                    // overwrite a call-log name.
                    if (c.name.isNotBlank() && !c.name.equals("Unknown", ignoreCase = true)) {
                        // Only digits and plus signs are kept: "+1 (555) 123-4567" becomes
                        // "+15551234567", whose last ten are "5551234567".
                        val clean = c.phone.replace(Regex("[^\\d+]"), "")
                        val norm = PhoneNumberNormalizer.normalize(c.phone)
                        // When fewer than 7 characters are left after cleaning, the normalized
                        // form stands in for the last-ten key.
                        val last10 = if (clean.length >= 7) clean.takeLast(10) else norm
                        
                        // Contacts sharing any key overwrite earlier entries, so the last contact
                        // in the list wins.
                        phoneToContactName[c.phone] = c.name
                        if (clean.isNotBlank()) phoneToContactName[clean] = c.name
                        if (norm.isNotBlank()) phoneToContactName[norm] = c.name
                        if (last10.isNotBlank()) phoneToContactName[last10] = c.name
                    }
                }

                // Only update call logs whose callerName differs from the resolved contact name
                val callLogsToUpdate = existingCallLogs.filter { c ->
                    val clean = c.phone.replace(Regex("[^\\d+]"), "")
                    // Unlike the contact side, the short-number case normalizes the cleaned string
                    // rather than the raw phone.
                    val last10 = if (clean.length >= 7) clean.takeLast(10) else PhoneNumberNormalizer.normalize(clean)
                    
                    // Lookup tries the exact, cleaned and last-ten keys in that order. A
                    // normalized contact key only matches when it equals one of these.
                    val resolvedName = phoneToContactName[c.phone] 
                        ?: phoneToContactName[clean]
                        ?: phoneToContactName[last10]
                    // Logs that already carry the resolved name are dropped, so a second run with
                    // the same contacts issues no updates.
                    resolvedName != null && resolvedName != c.callerName
                }

                // Perform one update per phone number
                callLogsToUpdate
                    .distinctBy { it.phone }
                    .forEach { c ->
                        val clean = c.phone.replace(Regex("[^\\d+]"), "")
                        val last10 = if (clean.length >= 7) clean.takeLast(10) else PhoneNumberNormalizer.normalize(clean)

                        val updatedName = phoneToContactName[c.phone] 
                            ?: phoneToContactName[clean]
                            ?: phoneToContactName[last10]

                        if (!updatedName.isNullOrBlank()) {
                            // The update runs once for each distinct raw phone and gets all three
                            // forms, so the DAO can match logs stored in another format.
                            callLogDao.updateCallerNameForPhone(
                                c.phone,
                                clean,
                                last10,
                                updatedName
                            )
                        }
                    }
            }
        } catch (e: Exception) {
            // Only the message is logged. Contacts already inserted stay in place.
            SafeLog.w("WhoCallerRepository", "Selective call log name update encountered error: ${e.message}")
        }
    }

    // Call Logs read operations
    suspend fun getRecentCallLogs(limit: Int): List<CallLogEntity> {
        // Passes the limit straight to the DAO.
        return callLogDao.getRecentCallLogs(limit)
    }

    /**
     * Loads the complete call history page by page on the IO dispatcher,
     * stopping at the first empty page, and merges the pages by recency
     * and call identity.
     */
    suspend fun loadCompleteCallHistory(): List<CallLogEntity> =
        withContext(Dispatchers.IO) {
            // The count is read first, and the page offsets are planned from it.
            val totalCount = callLogDao.getCallLogCount()
            if (totalCount <= 0) return@withContext emptyList()
            val pages = ArrayList<List<CallLogEntity>>()
            for (offset in CallLogLoadingPlan.pageOffsets(totalCount)) {
                val page = callLogDao.getCallLogsPage(
                    limit = 1000,
                    offset = offset,
                )
                // If the table shrinks after the count was read, loading stops at the first empty
                // page and skips the remaining offsets.
                if (page.isEmpty()) break
                pages.add(page)
            }
            // The recency key pairs timestamp with record id, so calls with equal timestamps still
            // have an order. Identity uses phone, timestamp and call-type name but not the id.
            CallLogLoadingPlan.mergePages(
                pages = pages,
                keyOf = {
                    CallLogOrdering.key(timestamp = it.timestamp, id = it.id)
                },
                identityOf = {
                    CallLogOrdering.callIdentity(
                        phone = it.phone,
                        timestamp = it.timestamp,
                        callType = it.callType.name,
                    )
                },
            )
        }

    suspend fun getAllCallLogsList(): List<CallLogEntity> = callLogDao.getAllCallLogsList()

    suspend fun getCallLogCountSince(sinceTimestamp: Long): Int = callLogDao.getCallLogCountSince(sinceTimestamp)

    suspend fun toggleBlockStatus(phone: String, isBlocked: Boolean) {
        try {
            // Keep every saved variant of this number in sync instead of acting on one exact string.
            val surgicalPhone = phone.replace(Regex("[^\\d+]"), "")
            // Example: "+1 (555) 123-4567" cleans to "+15551234567", which has 12 characters, so
            // the key is its last ten, "5551234567". Cleaned strings shorter than 7 characters go
            // through the normalizer instead.
            val normalizedForRepo = if (surgicalPhone.length >= 7) surgicalPhone.takeLast(10) else PhoneNumberNormalizer.normalize(surgicalPhone)

            // This runs before the lookup below, so matching variant rows are updated even when
            // the single-row lookup returns null.
            callerDao.setBlockedStatusAcrossVariants(phone, surgicalPhone, normalizedForRepo, isBlocked)

            val existing = callerDao.getCallerByPhone(phone, surgicalPhone, normalizedForRepo)
            if (existing != null) {
                // Rewrite the matching saved row directly.
                callerDao.setBlockedStatus(existing.phone, isBlocked)
            } else if (isBlocked && surgicalPhone.isNotBlank()) {
                // Save a blocked caller row when no row exists for this number yet.
                val bestName = FastCacheManager.getFastName(surgicalPhone)
                    ?: FastCacheManager.getFastName(phone)
                // A cached name is dropped if it is blank, "Unknown" or "Blocked Number", ignoring
                // case. The display format of the cleaned number is used instead.
                val finalName = bestName?.takeIf { it.isNotBlank() && !it.equals("Unknown", true) && !it.equals("Blocked Number", true) }
                    ?: PhoneNumberNormalizer.formatDisplay(surgicalPhone)

                callerDao.insertCaller(
                    CallerEntity(
                        phone = surgicalPhone,
                        name = finalName,
                        isBlocked = true,
                        isContact = false
                    )
                )
            }

            if (isBlocked) {
                // The name cleanup runs only on the block path.
                callerDao.sanitizeBlockedNumberNames()
            } else {
                // Unblocking also clears the spam mark and unblocks the matching call logs.
                unmarkSpam(phone)
                // Call-log unblocking receives all three forms, while unmarkSpam above gets only
                // the raw string.
                callLogDao.unblockCallLogs(phone, surgicalPhone, normalizedForRepo)
            }
        } catch (e: Exception) {
            // Callers get no signal that the call failed.
            SafeLog.e("WhoCallerRepo", "toggleBlockStatus failed for phone", e)
        }
    }

    suspend fun bulkBlockNumbers(phones: List<String>) {
        for (rawPhone in phones) {
            val phone = Regex("[^\\d+]").replace(rawPhone, "")
            // Inputs with no digits or plus signs, such as "()-", clean to an empty string and are
            // skipped.
            if (phone.isBlank()) continue

            try {
                // Block the saved caller row, or save a new blocked row for the number.
                val normalizedForRepo = if (phone.length >= 7) phone.takeLast(10) else PhoneNumberNormalizer.normalize(phone)
                val existingCaller = callerDao.getCallerByPhone(rawPhone, phone, normalizedForRepo)
                
                if (existingCaller != null) {
                    // Reuse the saved row when the number already exists locally instead of inserting a duplicate.
                    callerDao.setBlockedStatus(existingCaller.phone, true)
                    // The order is the reverse of toggleBlockStatus here: the found row is updated
                    // first, then every variant.
                    callerDao.setBlockedStatusAcrossVariants(rawPhone, phone, normalizedForRepo, true)
                } else {
                    val bestName = FastCacheManager.getFastName(phone)
                        ?: FastCacheManager.getFastName(rawPhone)
                    val finalName = bestName?.takeIf { it.isNotBlank() && !it.equals("Unknown", true) && !it.equals("Blocked Number", true) }
                        ?: PhoneNumberNormalizer.formatDisplay(phone)

                    callerDao.insertCaller(
                        CallerEntity(
                            phone = phone,
                            name = finalName,
                            isBlocked = true,
                            isContact = false
                        )
                    )
                }
            } catch (e: Exception) {
                // The catch sits inside the loop, so one failing number does not stop the rest.
                // The number is redacted in the log.
                SafeLog.e("WhoCallerRepo", "bulkBlockNumbers failed for ${SafeLog.redact(phone)}", e)
            }
        }

        // Run one final blocked-list cleanup.
        try {
            // The cleanup runs once after the loop rather than once per number.
            callerDao.sanitizeBlockedNumberNames()
        } catch (e: Exception) {
            SafeLog.w("WhoCallerRepository", "Something in this part did not work", e)
        }
    }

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

    /**
     * Bulk update favorite order indices to the given phone numbers based on their position in the list.
     */
    suspend fun updateFavoriteOrder(orderedPhones: List<String>) {
        try {
            // The list position becomes the order index, so ["a","b"] stores 0 for "a" and 1 for
            // "b". An exception partway through leaves the earlier indices written.
            orderedPhones.forEachIndexed { index, phone ->
                callerDao.setFavoriteOrder(phone, index)
            }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "updateFavoriteOrder failed", e)
        }
    }

    /**
     * Tag a contact/caller with the given category.
     */
    suspend fun updateCallerTag(phone: String, tag: String, callerName: String = "") {
        try {
            // Keeps only digits and plus signs, so "(555) 123-4567" becomes "5551234567". A number
            // with none of these returns early.
            val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
            if (cleanPhone.isBlank()) return

            val normalizedPhone = com.example.util.PhoneNumberNormalizer.normalize(cleanPhone)
            val variations = com.example.util.PhoneNumberNormalizer.getVariations(phone)
            // Blank and duplicate spellings are dropped before the lookup.
            val allSpellings = (listOf(phone, cleanPhone, normalizedPhone) + variations)
                .filter { it.isNotBlank() }
                .distinct()

            var existing: CallerEntity? = null
            // Stops at the first spelling that finds a stored caller.
            for (spelling in distinctCallerSpellings(allSpellings)) {
                existing = callerDao.getCallerByPhone(spelling)
                if (existing != null) break
            }

            val cleanedTag = com.example.util.TagColorHelper.cleanTag(tag)

            if (existing == null) {
                // Fall back to the cached name when no usable caller name was given
                val resolvedName = if (callerName.isNotBlank() && !callerName.contains("Unknown", ignoreCase = true)) {
                    callerName
                } else {
                    com.example.util.FastCacheManager.getFastName(cleanPhone) ?: ""
                }

                // New rows are keyed by the cleaned number, not the normalized one.
                callerDao.insertCaller(CallerEntity(phone = cleanPhone, name = resolvedName, tag = cleanedTag))
            } else {
                // Update the tag for every stored spelling of the number
                callerDao.updateCallerTag(cleanPhone, cleanPhone, normalizedPhone, cleanedTag)
                // Writes the found row back with the new tag and keeps its own phone key and other
                // fields.
                callerDao.updateCaller(existing.copy(tag = cleanedTag))
            }

            // Update the tag on matching call log records
            callLogDao.updateCallLogTag(cleanPhone, cleanPhone, normalizedPhone, cleanedTag)

            // Update FastCacheManager
            com.example.util.FastCacheManager.updateCallerTag(cleanPhone, cleanedTag)

            // Sync to cloud DB
            try {
                // Has its own try block, so a remote failure is only logged and the local changes
                // already made stay in place.
                com.example.data.api.HostingerSyncService.updateCallerTagToCloud(cleanPhone, cleanedTag)
            } catch (e: Exception) {
                SafeLog.w("WhoCallerRepository", "Something in this part did not work", e)
            }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "updateCallerTag failed", e)
        }
    }

    fun getContactsByTag(tag: String): Flow<List<CallerEntity>> {
        return callerDao.getContactsByTag(tag)
    }

    suspend fun importSystemCallLogs(context: Context): Int {
        // Returns only the row count and drops the other outcome flags.
        return importSystemCallLogsWithOutcome(context).callsRead
    }

    suspend fun importSystemCallLogsWithOutcome(context: Context): CallLogImportOutcome =
        withContext(Dispatchers.IO) { importSystemCallLogsWithOutcomeBody(context) }

    /**
     * Imports the device call log: with READ_CALL_LOG granted, a fast refresh from the stored
     * deviceHistoryMark or a full walk of the device log, page by page through
     * CallLogLoadingPlan.walkPages. A new mark is written only after a complete walk.
     */
    private suspend fun importSystemCallLogsWithOutcomeBody(context: Context): CallLogImportOutcome {
        return try {
            // Without the permission, nothing is queried and a zero-import COULD_NOT_READ outcome is
            // still recorded.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.READ_CALL_LOG
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return recordImportOutcome(
                    CallLogImportOutcome(
                        callsRead = 0,
                        outcome = CallLogLoadingPlan.HistoryReadOutcome.COULD_NOT_READ,
                    )
                )
            }

            val mark = deviceHistoryMark
            // Only refresh from the newest known date while the table still holds at least
            // the calls counted when the mark was taken; otherwise walk the whole device log.
            val fastRefreshStart = mark
                ?.takeIf { callLogDao.getCallLogCount() >= it.callsKnown }
                ?.let { CallLogLoadingPlan.refreshStartDate(it.newestDate) }

            // These collections and the two counters below outlive any single page, so state is shared
            // across every page of one walk.
            val simSlots = HashMap<String, Int>()
            val seenKeys = HashSet<String>()
            val newestRef = kotlin.jvm.internal.Ref.ObjectRef<Long?>()
            val callsRead = kotlin.jvm.internal.Ref.IntRef()

            // recordDeviceCalls adds each page's size to callsRead and keeps the first page's newest
            // date, so both accumulate across pages.
            val outcome = CallLogLoadingPlan.walkPages(
                readPage = { cursor -> readHistoryPage(context, fastRefreshStart, cursor) },
                onPage = { page -> recordDeviceCalls(page, seenKeys, context, simSlots, callsRead, newestRef) },
            )
            val newest: Long? = newestRef.element
            val totalImported = callsRead.element

            // The mark is only recorded after a complete walk that imported calls
            // and knows the newest call date.
            val newestWritten = newest
            if (outcome == CallLogLoadingPlan.HistoryReadOutcome.COMPLETE &&
                totalImported > 0 &&
                newestWritten != null
            ) {
                // callsKnown is the table count after the import. For example, if 120 is stored and
                // the table later holds 118 rows, the next run does a full walk.
                val written = callLogDao.getCallLogCount()
                deviceHistoryMark = DeviceHistoryMark(
                    newestDate = newestWritten,
                    callsKnown = written,
                )
            }

            recordImportOutcome(CallLogImportOutcome(totalImported, outcome))
        } catch (e: Exception) {
            // Any exception becomes a zero-import COULD_NOT_READ outcome, and the running total is
            // discarded.
            SafeLog.e("WhoCallerRepo", "importSystemCallLogs failed", e)
            recordImportOutcome(
                CallLogImportOutcome(
                    callsRead = 0,
                    outcome = CallLogLoadingPlan.HistoryReadOutcome.COULD_NOT_READ,
                )
            )
        }
    }

    /** Reads one page of device call history at the given cursor. */
    private suspend fun readHistoryPage(
        context: Context,
        lowerBound: Long?,
        cursor: CallLogLoadingPlan.HistoryCursor?
    ): CallLogLoadingPlan.HistoryPage<DeviceCall>? = readDeviceHistoryPage(context, lowerBound, cursor)

    /** Stores the not yet seen and not yet held calls of a device page and updates the read counters. */
    private suspend fun recordDeviceCalls(
        deviceCalls: List<DeviceCall>,
        storedCallIdentities: HashSet<String>,
        context: Context,
        simSlotBySubscriptionId: HashMap<String, Int>,
        callsRead: kotlin.jvm.internal.Ref.IntRef,
        newestDate: kotlin.jvm.internal.Ref.ObjectRef<Long?>
    ) {
        val duplicateMatches = alreadyHeldCalls(deviceCalls)
        val pendingInsertions = ArrayList<CallLogEntity>(deviceCalls.size)
        for (deviceCall in deviceCalls) {
            // add is false for a known identity, so repeats within this page or from earlier pages are
            // skipped.
            if (!storedCallIdentities.add(deviceCallIdentity(deviceCall))) continue
            // Skip calls that are already stored.
            if (duplicateMatches(deviceCall)) continue
            pendingInsertions.add(deviceCall.toCallLogEntity(context, simSlotBySubscriptionId))
        }
        if (pendingInsertions.isNotEmpty()) callLogDao.insertCallLogs(pendingInsertions)
        // Counts the whole page, skipped calls included.
        callsRead.element += deviceCalls.size
        // Set only while still null; deviceCalls must be non-empty for first().
        if (newestDate.element == null) newestDate.element = deviceCalls.first().date
    }

    /**
     * Returns its argument so the import can record and return the outcome in one expression.
     */
    internal fun recordImportOutcome(outcome: CallLogImportOutcome): CallLogImportOutcome {
        _lastImportOutcome.value = outcome
        return outcome
    }

    /** Fetches the held logs sharing a phone spelling with [calls] in a widened timestamp
     *  window and returns only the calls that none of them match (duration-aware de-dup). */
    private suspend fun callsNotHeldYet(calls: List<CallLogEntity>): List<CallLogEntity> {
        // An empty batch is returned as is, with no DAO query.
        if (calls.isEmpty()) return calls
        val spellings = LinkedHashSet<String>()
        var minTs = Long.MAX_VALUE
        var maxTs = Long.MIN_VALUE
        var maxDurationSec = 0
        for (c in calls) {
            // Every spelling of every phone is gathered, so a stored log written with another
            // spelling of the same number is still fetched; LinkedHashSet drops repeated
            // spellings.
            spellings.addAll(CallLogOrdering.phoneSpellings(c.phone))
            if (c.timestamp < minTs) minTs = c.timestamp
            if (c.timestamp > maxTs) maxTs = c.timestamp
            if (c.durationSeconds > maxDurationSec) maxDurationSec = c.durationSeconds
        }
        // With no spelling to look up, nothing can match, so every call counts as new.
        if (spellings.isEmpty()) return calls
        // With a longest duration of 120 s, spanMs is 120000 + 300000 = 420000, so the query
        // covers minTs - 420000 to maxTs + 420000.
        val spanMs = (maxDurationSec.coerceAtLeast(0) * 1000L) + (5 * 60 * 1000L)
        val held = callLogDao.getCallLogsForPhonesBetween(
            spellings.toList(), minTs - spanMs, maxTs + spanMs
        )
        if (held.isEmpty()) return calls
        // Each candidate is checked against every fetched log, and the surviving calls keep their
        // input order.
        return calls.filterNot { candidate ->
            held.any { existing ->
                CallLogOrdering.isSameCall(
                    existing.phone, existing.timestamp, existing.durationSeconds,
                    existing.callType.name,
                    candidate.phone, candidate.timestamp, candidate.durationSeconds,
                    candidate.callType.name
                )
            }
        }
    }

    /** Builds an "is this device call already held?" check: fetches the existing logs
     *  sharing one of the rows' phone spellings in a timestamp window around the rows,
     *  removes duplicate spellings among them, and matches rows with the same normalized
     *  identity + duration evidence used elsewhere. */
    private suspend fun alreadyHeldCalls(rows: List<DeviceCall>): (DeviceCall) -> Boolean {
        // With no rows, the returned check answers false for any row and the DAO is not queried.
        if (rows.isEmpty()) return { false }
        // minOf and maxOf are safe here because rows is non-empty.
        val minTs = rows.minOf { it.date }
        val maxTs = rows.maxOf { it.date }
        val spellings = rows.flatMap { CallLogOrdering.phoneSpellings(it.phone) }.toSet()
        if (spellings.isEmpty()) return { false }
        // For example, a longest duration of 30 s widens each side by 330000 ms.
        val maxDurationSec = rows.maxOf { it.durationSeconds }
        // Widen each side by the longest call duration plus five minutes.
        val spanMs = (maxDurationSec.coerceAtLeast(0) * 1000L) + (5 * 60 * 1000L)
        val existing = callLogDao.getCallLogsForPhonesBetween(
            spellings.toList(), minTs - spanMs, maxTs + spanMs
        )
        if (existing.isEmpty()) return { false }
        // This deletes stored duplicates from the database, but the in-memory list still holds
        // them; they match the same rows as their kept twin, so the check below gives the same
        // answers.
        removeSecondSpellings(existing)
        // The closure captures the fetched list, so calling it later does no further database
        // work.
        return { row ->
            existing.any { e ->
                CallLogOrdering.isSameCall(
                    e.phone, e.timestamp, e.durationSeconds, e.callType.name,
                    row.phone, row.date, row.durationSeconds, row.callType.name
                )
            }
        }
    }

    /** Deletes stored logs that match an earlier kept log as the same call, so several
     *  spellings of one call's phone number collapse to a single log. */
    private suspend fun removeSecondSpellings(rows: List<CallLogEntity>) {
        if (rows.size < 2) return
        val kept = ArrayList<CallLogEntity>(rows.size)
        val toDelete = ArrayList<Long>()
        // Rows are visited oldest first, so the earliest log of each matching group is kept and
        // later ones are marked for deletion.
        for (row in rows.sortedBy { it.timestamp }) {
            // A row is compared only with logs already kept, never with logs already marked for
            // deletion.
            val isSecondSpelling = kept.any { k ->
                CallLogOrdering.isSameCall(
                    k.phone, k.timestamp, k.durationSeconds, k.callType.name,
                    row.phone, row.timestamp, row.durationSeconds, row.callType.name
                )
            }
            if (isSecondSpelling) toDelete.add(row.id) else kept.add(row)
        }
        // All matches go in one delete call, which is skipped when nothing matched.
        if (toDelete.isNotEmpty()) callLogDao.deleteCallLogsByIds(toDelete)
    }

    private fun readDeviceHistoryPage(
        context: Context,
        lowerBound: Long?,
        cursor: CallLogLoadingPlan.HistoryCursor?
    ): CallLogLoadingPlan.HistoryPage<DeviceCall>? {
        // A null result means every projection failed and is passed on to the caller; otherwise at
        // most 1000 rows come back.
        val page = queryDeviceCalls(context, lowerBound, cursor, 1000) ?: return null
        // A null cursor on an empty page tells the caller there is nothing older to read.
        if (page.isEmpty()) return CallLogLoadingPlan.HistoryPage(emptyList(), null)

        // If any row lacks _id, fall back to a single scan without cursor or limit
        // instead of deriving a timestamp cursor that could skip same-date rows.
        if (page.any { it.id <= 0L }) {
            // This rereads the whole range above lowerBound in one result, again with a null
            // cursor so paging stops.
            val unordered = queryDeviceCalls(context, lowerBound, null, null) ?: return null
            return CallLogLoadingPlan.HistoryPage(unordered, null)
        }

        // The page is sorted by date and _id descending, so its last row is the oldest. With date
        // 1000 and id 42, the next query asks for date < 1000, or date = 1000 with _id < 42.
        val last = page.last()
        return CallLogLoadingPlan.HistoryPage(page, CallLogLoadingPlan.HistoryCursor(last.date, last.id))
    }

    private fun queryDeviceCalls(
        context: Context,
        lowerBound: Long?,
        cursor: CallLogLoadingPlan.HistoryCursor?,
        limit: Int?
    ): List<DeviceCall>? {
        val selectionArgs = mutableListOf<String>()
        val clauses = mutableListOf<String>()
        lowerBound?.let {
            clauses.add("${CallLog.Calls.DATE} >= ?")
            selectionArgs.add(it.toString())
        }
        cursor?.let {
            // This keyset condition matches the sort order below, so rows sharing a date are split
            // by _id and none are skipped or repeated across pages.
            clauses.add("(${CallLog.Calls.DATE} < ? OR (${CallLog.Calls.DATE} = ? AND ${CallLog.Calls._ID} < ?))")
            selectionArgs.add(it.date.toString())
            selectionArgs.add(it.date.toString())
            selectionArgs.add(it.id.toString())
        }
        val order = buildString {
            append("${CallLog.Calls.DATE} DESC, ${CallLog.Calls._ID} DESC")
            // The limit is carried in the sort-order string because this query call has no
            // separate limit argument.
            if (limit != null) append(" LIMIT $limit")
        }
        // Null selection and arguments ask the provider for every row.
        val selection = clauses.takeIf { it.isNotEmpty() }?.joinToString(" AND ")
        val selectionArgsArray = selectionArgs.takeIf { it.isNotEmpty() }?.toTypedArray()
        // A null projection is tried first so that all columns, including the optional SIM
        // columns, come back. If that query throws or returns null, the query is repeated with
        // DEVICE_CALL_PROJECTION.
        val projections = listOf(null, DEVICE_CALL_PROJECTION)
        for (projection in projections) {
            val queried = try {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgsArray,
                    order
                )
            } catch (_: Exception) {
                null
            }
            // use closes the cursor after reading; a null cursor moves on to the next projection.
            val results = queried?.use { readDeviceCallRows(it) }
            if (results != null) return results
        }
        return null
    }

    private fun readDeviceCallRows(c: Cursor): List<DeviceCall> {
        val numIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
        val nameIdx = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
        val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
        val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
        val durIdx = c.getColumnIndex(CallLog.Calls.DURATION)
        // phoneAccountId is read from subscription_id. When sub_id is absent, subscriptionId falls
        // back to the same column.
        val subscriptionIdIdx = c.getColumnIndex("subscription_id").takeIf { it >= 0 }
        // SIM columns differ between devices; take the first one present.
        val subIdIdx = c.getColumnIndex("sub_id").takeIf { it >= 0 }
            ?: c.getColumnIndex("subscription_id").takeIf { it >= 0 }
        val simIdIdx = c.getColumnIndex("sim_id").takeIf { it >= 0 }
            ?: c.getColumnIndex("simid").takeIf { it >= 0 }
            ?: c.getColumnIndex("sim_slot_index").takeIf { it >= 0 }
            ?: c.getColumnIndex("slot_id").takeIf { it >= 0 }
        val idIdx = c.getColumnIndex(CallLog.Calls._ID).takeIf { it >= 0 }

        val rows = mutableListOf<DeviceCall>()
        while (c.moveToNext()) {
            // A missing number column gives an empty number rather than null.
            val rawNumber = numIdx.takeIf { it >= 0 }?.let { c.getString(it) } ?: ""
            val normalized = CallLogLoadingPlan.deviceCallPhone(rawNumber)
            val rawCachedName = nameIdx.takeIf { it >= 0 }?.let { c.getString(it) }.orEmpty()
            val cachedName = PhoneNumberNormalizer.cleanCallerName(rawCachedName)
            // Absent columns default to an incoming type, the current time and a zero duration.
            val type = if (typeIdx >= 0) c.getInt(typeIdx) else CallLog.Calls.INCOMING_TYPE
            val timestamp = if (dateIdx >= 0) c.getLong(dateIdx) else System.currentTimeMillis()
            val duration = if (durIdx >= 0) c.getInt(durIdx) else 0
            val callType = CallLogLoadingPlan.callTypeFor(type)
            // The id is 0 when the _id column is absent, which sends readDeviceHistoryPage to its
            // unpaged fallback.
            rows.add(
                DeviceCall(
                    date = timestamp,
                    id = idIdx?.let { c.getLong(it) } ?: 0L,
                    phone = normalized,
                    callerName = CallLogLoadingPlan.deviceCallName(rawNumber, cachedName),
                    callType = callType,
                    durationSeconds = duration,
                    phoneAccountId = subscriptionIdIdx?.let { c.getString(it) },
                    subscriptionId = subIdIdx?.let { c.getString(it) },
                    simId = simIdIdx?.let { c.getString(it) }
                )
            )
        }
        return rows
    }

    /** Caches `resolveSimSlot` in [simSlots] per distinct account-id tuple. */
    private fun DeviceCall.toCallLogEntity(
        context: Context,
        simSlots: HashMap<String, Int>
    ): CallLogEntity {
        // Null parts become the text "null" in the key, so ids null, "5" and null give the key
        // "null|5|null".
        val slotKey = "$phoneAccountId|$subscriptionId|$simId"
        val simSlot = simSlots.getOrPut(slotKey) {
            SimManagerHelper.resolveSimSlot(context, phoneAccountId, subscriptionId, simId)
        }
        return CallLogEntity(
            phone = phone,
            callerName = callerName,
            callType = callType,
            timestamp = date,
            durationSeconds = durationSeconds,
            simSlot = simSlot
        )
    }

    /**
     * The identity is built from phone, date and call type only; duration is not part of it.
     */
    private fun deviceCallIdentity(call: DeviceCall): String =
        CallLogOrdering.callIdentity(call.phone, call.date, call.callType.name)

    /** Imports the 5 most recent call logs from the phone's Call Log provider. */
    suspend fun quickImportTop5CallLogs(context: Context): Int = withContext(Dispatchers.IO) {
        var imported = 0
        try {
            // Without the permission it returns 0 before touching the content resolver.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) return@withContext 0

            // The LIMIT is appended to the sort order, so at most five rows arrive, ordered by
            // descending DATE; a query that throws becomes null, the use block is skipped and 0 is
            // returned.
            val cursor = try {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.PHONE_ACCOUNT_ID
                    ),
                    null,
                    null,
                    "${CallLog.Calls.DATE} DESC LIMIT 5"
                )
            } catch (e: Exception) {
                null
            }

            cursor?.use { cur ->
                    val idxNumber = cur.getColumnIndex(CallLog.Calls.NUMBER)
                    val idxName = cur.getColumnIndex(CallLog.Calls.CACHED_NAME)
                    val idxType = cur.getColumnIndex(CallLog.Calls.TYPE)
                    val idxDate = cur.getColumnIndex(CallLog.Calls.DATE)
                    val idxDuration = cur.getColumnIndex(CallLog.Calls.DURATION)
                    // An absent account id column leaves subId null for resolveSimSlot.
                    val idxSubId = cur.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID).takeIf { it >= 0 }
                    val toStore = mutableListOf<CallLogEntity>()
                    while (cur.moveToNext()) {
                        // Missing columns fall back to an empty number or name, incoming type, the
                        // current time and zero duration.
                        val number = idxNumber.takeIf { it >= 0 }?.let { cur.getString(it) }.orEmpty()
                        val clean = CallLogLoadingPlan.deviceCallPhone(number)
                        val rawName = idxName.takeIf { it >= 0 }?.let { cur.getString(it) }.orEmpty()
                        val resolvedName = PhoneNumberNormalizer.cleanCallerName(rawName)
                        val rawType = if (idxType >= 0) cur.getInt(idxType) else CallLog.Calls.INCOMING_TYPE
                        val date = if (idxDate >= 0) cur.getLong(idxDate) else System.currentTimeMillis()
                        val duration = if (idxDuration >= 0) cur.getLong(idxDuration).toInt() else 0
                        // The stored type depends on both raw type and duration, for example an
                        // incoming row with duration 0.
                        val type = CallLogLoadingPlan.callTypeFor(rawType, duration)
                        val subId = idxSubId?.let { cur.getString(it) }
                        val simSlot = SimManagerHelper.resolveSimSlot(context, subId, null, null)
                        val cachedName = CallLogLoadingPlan.deviceCallName(number, resolvedName)
                        // Blank names and "Unknown" in any case are not cached, so only real names
                        // reach the fast cache.
                        if (resolvedName.isNotBlank() && !resolvedName.equals("Unknown", ignoreCase = true)) {
                            FastCacheManager.putFastName(clean, resolvedName)
                        }
                        toStore.add(
                            CallLogEntity(
                                phone = clean,
                                callerName = cachedName,
                                callType = type,
                                timestamp = date,
                                durationSeconds = duration,
                                simSlot = simSlot,
                            )
                        )
                    }
                    // imported stays 0 when no rows came back or every row is already held.
                    if (toStore.isNotEmpty()) {
                        val newOnes = callsNotHeldYet(toStore)
                        if (newOnes.isNotEmpty()) {
                            callLogDao.insertCallLogs(newOnes)
                            imported = newOnes.size
                        }
                    }
                }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "quickImportTop5CallLogs failed", e)
        }
        return@withContext imported
}

    /**
     * Imports the 10 most recent call logs from the phone's Call Log provider.
     */
    suspend fun quickImportTop10CallLogs(context: Context): Int = withContext(Dispatchers.IO) {
        var quickImportCount = 0
        try {
            // Returns 0 without querying when READ_CALL_LOG is not granted.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.READ_CALL_LOG
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return@withContext quickImportCount
            }

            try {
                // The first query requests every column, and the row limit is appended to the sort
                // string. If that query throws, a second query requests only the listed columns; if
                // that one throws too, the inner catch handles it.
                val cursor = try {
                    context.contentResolver.query(
                        android.provider.CallLog.Calls.CONTENT_URI,
                        null,
                        null,
                        null,
                        "${android.provider.CallLog.Calls.DATE} DESC LIMIT 25"
                    )
                } catch (ex: Exception) {
                    context.contentResolver.query(
                        android.provider.CallLog.Calls.CONTENT_URI,
                        arrayOf(
                            android.provider.CallLog.Calls.NUMBER,
                            android.provider.CallLog.Calls.CACHED_NAME,
                            android.provider.CallLog.Calls.TYPE,
                            android.provider.CallLog.Calls.DATE,
                            android.provider.CallLog.Calls.DURATION,
                            "subscription_id"
                        ),
                        null,
                        null,
                        "${android.provider.CallLog.Calls.DATE} DESC LIMIT 25"
                    )
                }

                // A null cursor leaves the count at 0, and use closes the cursor even on failure.
                cursor?.use { c ->
                    val numberIndex = c.getColumnIndex(android.provider.CallLog.Calls.NUMBER)
                    val nameIndex = c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME)
                    val typeIndex = c.getColumnIndex(android.provider.CallLog.Calls.TYPE)
                    val dateIndex = c.getColumnIndex(android.provider.CallLog.Calls.DATE)
                    val durationIndex = c.getColumnIndex(android.provider.CallLog.Calls.DURATION)

                    val subIdIndex = c.getColumnIndex("subscription_id").takeIf { it >= 0 }
                    // SIM column names differ between devices. Each index takes the first name present
                    // in its chain, or null, so when "sub_id" is missing, this index and subIdIndex
                    // both point at "subscription_id".
                    val subscriptionIdIndex = c.getColumnIndex("sub_id").takeIf { it >= 0 } 
                        ?: c.getColumnIndex("subscription_id").takeIf { it >= 0 }
                    val simIdIndex = c.getColumnIndex("sim_id").takeIf { it >= 0 } 
                        ?: c.getColumnIndex("simid").takeIf { it >= 0 }
                        ?: c.getColumnIndex("sim_slot_index").takeIf { it >= 0 }
                        ?: c.getColumnIndex("slot_id").takeIf { it >= 0 }

                    val logs = mutableListOf<com.example.data.model.CallLogEntity>()
                    while (c.moveToNext()) {
                        val rawNumber = if (numberIndex < 0) "" else c.getString(numberIndex) ?: ""
                        val number = CallLogLoadingPlan.deviceCallPhone(rawNumber)
                        val rawName = if (nameIndex < 0) "" else c.getString(nameIndex) ?: ""
                        val name = PhoneNumberNormalizer.cleanCallerName(rawName)
                        val typeInt = if (typeIndex < 0) 1 else c.getInt(typeIndex)
                        val date = if (dateIndex < 0) System.currentTimeMillis() else c.getLong(dateIndex)
                        val durationRaw = if (durationIndex < 0) 0L else c.getLong(durationIndex)
                        val duration = durationRaw.toInt()

                        val callType = CallLogLoadingPlan.callTypeFor(typeInt, duration)
                    
                        // A null index gives a null string, which resolveSimSlot receives as is.
                        val subId = subIdIndex?.let { c.getString(it) }
                        val subscriptionId = subscriptionIdIndex?.let { c.getString(it) }
                        val simId = simIdIndex?.let { c.getString(it) }
                        val slot = com.example.util.SimManagerHelper.resolveSimSlot(
                            context,
                            rawPhoneAccountId = subId,
                            rawSubId = subscriptionId,
                            rawSimId = simId
                        )

                        logs += com.example.data.model.CallLogEntity(
                            phone = number,
                            callerName = CallLogLoadingPlan.deviceCallName(rawNumber, name),
                            callType = callType,
                            timestamp = date,
                            durationSeconds = duration,
                            simSlot = slot,
                        )
                    }

                    // The count is set only after the insert returns, so a failed insert leaves it at
                    // 0.
                    if (logs.isNotEmpty()) {
                        val novelLogs = callsNotHeldYet(logs)
                        if (novelLogs.isNotEmpty()) {
                            callLogDao.insertCallLogs(novelLogs)
                            quickImportCount = novelLogs.size
                        }
                    }
                }
            } catch (err: Exception) {
                // Logs and falls through to return the count; the outer catch covers the permission
                // check.
                SafeLog.e("WhoCallerRepo", "quickImportTop10CallLogs failed", err)
            }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "quickImportTop10CallLogs failed", e)
        }
        return@withContext quickImportCount
}

    /**
     * The row is inserted before the count is bumped. If the insert throws, the count is
     * unchanged. If the increment throws, the inserted row stays.
     */
    suspend fun addCallLog(callLog: CallLogEntity) {
        try {
            callLogDao.insertCallLog(callLog)
            callerDao.incrementCallCount(callLog.phone)
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "addCallLog failed", e)
        }
    }

    suspend fun deleteCallLog(id: Long) {
        try {
            callLogDao.deleteCallLog(id)
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "deleteCallLog failed for id=$id", e)
        }
    }

    suspend fun deleteCallLogsByPhone(phone: String) {
        try {
            callLogDao.deleteCallLogsByPhone(phone)
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "deleteCallLogsByPhone failed for phone=${SafeLog.numberShape(phone)}", e)
        }
    }

    suspend fun clearAllCallLogs() {
        try {
            callLogDao.clearCallLogs()
            // Runs only after the clear succeeds, so a failed clear keeps the old mark.
            deviceHistoryMark = null
        } catch (e: Exception) {
            SafeLog.e("WhoCallerRepo", "clearAllCallLogs failed", e)
        }
    }

    suspend fun getCallLogByPhoneAndTimestamp(phone: String, timestamp: Long): CallLogEntity? {
        return callLogDao.getCallLogByPhoneAndTimestamp(phone, timestamp)
    }

    suspend fun getLatestCallLogTimestamp(): Long? {
        return callLogDao.getLatestCallLogTimestamp()
    }

    suspend fun insertCallLogs(callLogs: List<CallLogEntity>) {
        callLogDao.insertCallLogs(callLogs)
    }

    /**
     * Removes duplicate call-log rows (same number, timestamp and call type), reading the
     * table in pages; the first row seen of each group is kept.
     */
    suspend fun deleteDuplicateLogs() {
        val totalCount = callLogDao.getCallLogCount()
        if (totalCount <= 1) return
        val pageSize = 1000
        val duplicateIds = mutableListOf<Long>()
        var seenIdentities = HashSet<String>()
        var offset = 0
        // For example, 2500 rows are read as pages of 1000, 1000 and 500. An empty page ends the
        // loop early.
        while (offset < totalCount) {
            val page = callLogDao.getCallLogsPage(pageSize, offset)
            if (page.isEmpty()) break
            seenIdentities = HashSet(seenIdentities)
            for (call in page) {
                val identity = CallLogOrdering.callIdentity(call.phone, call.timestamp, call.callType.name)
                // add returns false for an identity seen on any earlier page too.
                if (!seenIdentities.add(identity)) {
                    duplicateIds.add(call.id)
                }
            }
            offset += page.size
            if (offset >= totalCount) break
        }
        // Rows are deleted only after the scan, so removed rows never shift the paging offsets.
        if (duplicateIds.isNotEmpty()) {
            callLogDao.deleteCallLogsByIds(duplicateIds)
        }
    }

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
            phone = normPhone,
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
                    phone = normPhone,
                    name = fallbackName,
                    rating = fastAvg,
                    ratingsCount = count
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
                phone = normPhone,
                rating = rating,
                comment = comment,
                authorName = authorName,
                callerName = callerName.orEmpty(),
                authorPhone = ReviewIdentity.accountPhone()
            )
            if (result.isSuccess) rescoreFromLocalReviews(phone)
        }
    }

    /** Report a number as spam — saves locally + pushes to Hostinger cloud. */
    suspend fun reportSpam(phone: String, callerName: String?, category: String?, comment: String?, reporterName: String?) {
        // Keeps only digits and '+', so "+91 98765-43210" becomes "+919876543210".
        val normalizedPhone = phone.replace(Regex("[^\\d+]"), "")
        val localNorm = PhoneNumberNormalizer.normalize(phone)
        // New rows use the normalizer's form, falling back to the stripped form when normalization
        // yields a blank string.
        val storedPhone = if (localNorm.isNotBlank()) localNorm else normalizedPhone

        spamReportDao.insertReport(
            SpamReportEntity(
                phone = storedPhone,
                callerName = callerName,
                category = category.orEmpty(),
                comment = comment.orEmpty(),
                reporterName = reporterName ?: "Community Member"
            )
        )

        val existingCaller = callerDao.getCallerByPhone(phone, normalizedPhone)
        if (existingCaller != null) {
            // Updates by the row's own stored phone, which may differ from both lookup forms.
            callerDao.reportSpam(existingCaller.phone, category.orEmpty())
        } else {
            callerDao.insertCaller(
                CallerEntity(
                    phone = storedPhone,
                    name = callerName ?: "Unknown Spammer",
                    isSpam = true,
                    spamCategory = category,
                    spamCount = 1
                )
            )
        }

        // The call log is marked by the raw input, not by a derived form.
        callLogDao.markSpam(phone, category.orEmpty())

        // Push the report to the cloud
        HostingerSyncService.pushSpamReportToCloud(phone, callerName.orEmpty(), category.orEmpty(), comment.orEmpty(), reporterName ?: "Community Member")
    }

    /** Unmark a number from spam — clears local flag + cache, then cloud. */
    suspend fun unmarkSpam(phone: String) {
        val normalized = phone.replace(Regex("[^\\d+]"), "")
        // A ten-digit tail such as "9876543210" matches rows saved without a country prefix;
        // shorter input is kept whole.
        val last10 = normalized.takeLast(10)
        val localNorm = PhoneNumberNormalizer.normalize(phone)
        val primary = if (localNorm.isNotBlank()) localNorm else normalized

        callerDao.unmarkSpam(phone, normalized, last10)
        callerDao.clearSpamTag(phone, normalized, last10)
        callLogDao.unmarkSpam(phone, normalized, last10)
        callLogDao.unblockCallLogs(phone, normalized, last10)
        callLogDao.clearSpamTagOnCallLogs(phone, normalized, last10)

        spamReportDao.deleteReportsForPhone(phone)
        // Extra deletes run only for non-blank forms that differ from those already deleted.
        if (normalized.isNotBlank() && normalized != phone) {
            spamReportDao.deleteReportsForPhone(normalized)
        }
        if (last10.isNotBlank() && last10 != phone && last10 != normalized) {
            spamReportDao.deleteReportsForPhone(last10)
        }

        FastCacheManager.removeSpam(phone)
        FastCacheManager.removeSpam(normalized)
        FastCacheManager.removeSpam(primary)
        if (last10.isNotBlank()) {
            FastCacheManager.removeSpam(last10)
            FastCacheManager.removeSpam("+91$last10")
        }

        // A cloud failure is only logged, and the local unmarking already done stays in place.
        try {
            HostingerSyncService.unmarkSpamInCloud(phone)
        } catch (e: Exception) {
            SafeLog.w(TAG, "unmarkSpam cloud sync failed: ${e.message}")
        }
    }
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
            val cloud = HostingerSyncService.syncAllRatingsFromCloudBlock(phones)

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

    /** Refreshes cloud ratings for all known numbers, then uploads callers, own reviews and spam reports in bulk. */
    suspend fun syncAllWithHostingerCloud() {
        val callers = callerDao.getAllCallersList()
        // Blank phones are dropped but duplicates are kept, so the same number can be passed
        // twice.
        val phones = callers.map { it.phone }.filter { it.isNotBlank() }
        syncCloudRatingsAndReviews(phones)

        val ownComments = phoneCommentDao.getOwnCommentsList()
            .filter { ReviewIdentity.isOwnReview(it.id, it.authorName) }
        // first() suspends for the flow's first emission and uses it as a single snapshot.
        val allReports = spamReportDao.getAllSpamReports().first()
        HostingerSyncService.syncBulkData(callers, ownComments, allReports)
    }

    data class CallLogImportOutcome(
        val callsRead: Int,
        val outcome: CallLogLoadingPlan.HistoryReadOutcome,
    ) {
        /**
         * Recomputed from outcome on every read; nothing is cached.
         */
        val message: String
            get() = CallLogLoadingPlan.messageFor(outcome)
    }

    /** One call as read from the device call log. */
    internal data class DeviceCall(
        val date: Long,
        val id: Long,
        val phone: String,
        val callerName: String,
        val callType: CallType,
        val durationSeconds: Int,
        val phoneAccountId: String?,
        val subscriptionId: String?,
        val simId: String?,
    )

    internal data class DeviceHistoryMark(
        val newestDate: Long,
        val callsKnown: Int,
    )

    private data class PendingCloudWrite(
        val name: String,
        val outcome: Deferred<kotlin.Result<Unit>>,
    )
}
