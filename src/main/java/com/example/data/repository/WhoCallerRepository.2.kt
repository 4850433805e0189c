/*
 * Exposes the app's caller, call-log, spam-report and comment data as flows read straight from the
 * DAOs, with a few mapped or merged views on top. getCommentsForPhone always answers from the
 * local comment table. At most once per minute per canonical number, it also starts a background
 * job that pulls cloud reviews and inserts the ones not already stored. The results reach readers
 * only through those inserts. Two byte-bounded LRU caches hold small shared state: per-number
 * fetch times on the instance, and pending cloud name writes in the companion, shared by all
 * instances.
 */
package com.example.data.repository

import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.dao.PhoneCommentDao
import com.example.data.dao.SpamReportDao
import com.example.data.model.CallLogEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.ByteBoundedLruCache
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScores
import com.example.util.SafeLog
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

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

    suspend fun updateCallerNotes(phone: String?, notes: String?) {
        callerDao.updateCallerNotes(phone, notes)
    }

    fun getCallLogsByType(type: String) = callLogDao.getCallLogsByType(type)

    /**
     * Volatile, so a value written on one thread is seen by reads on others.
     */
    @Volatile private var deviceHistoryMark: DeviceHistoryMark? = null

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
    }
}
