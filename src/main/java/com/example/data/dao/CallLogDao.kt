/*
 * Holds two helpers built on CallLogOrdering. The first flags a call whose stored type is not
 * MISSED but which CallLogOrdering classifies as MISSED from its type and duration. The second
 * lists the spellings of a phone number that lookups search by. It skips blank input before
 * reaching phoneSpellings.
 *
 * Room data-access interface over the call_logs table that writes call rows, retags and deletes
 * them by phone, and reads them back as suspend lists, Flows that re-emit on table changes, or a
 * PagingSource. Per-phone methods expand one phone through phoneSpellingSet() and hand the whole
 * list to a bulk query using IN, so every stored spelling of a number changes together. Inserts
 * come in two steps: the row is written first, then a separate UPDATE keyed on phone and timestamp
 * flags calls that were never answered. Almost every read orders by ORDER_BY_RECENCY, and the
 * companion constants are pasted into the SQL at compile time.
 */
package com.example.data.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.util.CallLogOrdering
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Whether this call is not labelled [CallType.MISSED] but, judged by its type and duration,
 * was never answered.
 *
 * @return true when the label says otherwise but the call was never answered
 */
internal fun CallLogEntity.isACallThatWasNeverAnswered(): Boolean =
    callType != CallType.MISSED &&
        CallLogOrdering.kindOf(callType, durationSeconds) == CallType.MISSED

/**
 * Every way this number may be written on the ledger, for lookups that search by spelling.
 *
 * A blank number yields no spelling at all: there is nothing to match.
 *
 * @return the spellings of this number, or nothing when it is blank
 */
internal fun String.phoneSpellingSet(): List<String> =
    if (isBlank()) {
        emptyList()
    } else {
        CallLogOrdering.phoneSpellings(this)
    }

/**
 * Room generates the annotated methods, while the unannotated ones are interface default bodies
 * that call them, so all logic outside SQL lives in those bodies.
 */
@Dao
interface CallLogDao {

    // ── Single-phone helpers — resolve [phoneSpellingSet] → bulk *BySpellings. ──
    //
    // Each wrapper expands one phone into every stored spelling of it and
    // returns without touching the table when there is none.

    // ── Core Insert ───────────────────────────────────────────────────────────

    /**
     * Insert only. A call that was never answered is filed right after the
     * row is written — see [fileTheCallThatWasNeverAnswered].
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCallLogRow(callLog: CallLogEntity)

    /**
     * The flag UPDATE finds the row by phone and timestamp, so it must run after insertCallLogRow;
     * run before, it would match nothing. It also flags any other row with the same phone and
     * timestamp.
     */
    suspend fun insertCallLog(callLog: CallLogEntity) {
        insertCallLogRow(callLog)
        if (callLog.isACallThatWasNeverAnswered()) {
            fileTheCallThatWasNeverAnswered(callLog.phone, callLog.timestamp)
        }
    }

    /**
     * With REPLACE, a conflicting row is deleted and rewritten from the new entity, so its columns
     * take the entity's values, not the old ones.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCallLogRows(callLogs: List<CallLogEntity>)

    /**
     * Flagging starts only after the whole list is written, and it issues one UPDATE for each
     * qualifying call rather than a single batch.
     */
    suspend fun insertCallLogs(callLogs: List<CallLogEntity>) {
        insertCallLogRows(callLogs)
        // Same rule as insertCallLog, evaluated for each inserted call.
        for (callLog in callLogs) {
            if (callLog.isACallThatWasNeverAnswered()) {
                fileTheCallThatWasNeverAnswered(callLog.phone, callLog.timestamp)
            }
        }
    }

    // ── Delete / Update — all normalize inline + bulk by spelling list ────────

    @Query("DELETE FROM call_logs WHERE id = :id")
    suspend fun deleteCallLog(id: Long)

    /**
     * Room binds one parameter for each list element, so the query's size grows with the spelling
     * list.
     */
    @Query("UPDATE call_logs SET callerName = :name WHERE phone IN (:spellings)")
    suspend fun updateCallerNameBySpellings(spellings: List<String>, name: String)

    /**
     * An empty spelling list returns before any query runs, so the table is untouched; the same
     * guard opens every per-phone wrapper below.
     */
    suspend fun updateCallerNameForPhone(phone: String, cleanPhone: String, last10: String, name: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        updateCallerNameBySpellings(spellings, name)
    }

    suspend fun updateCallerNameForPhone(phone: String, cleanPhone: String, name: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        updateCallerNameBySpellings(spellings, name)
    }

    @Query("UPDATE call_logs SET tag = :tag WHERE phone IN (:spellings)")
    suspend fun updateCallLogTagBySpellings(spellings: List<String>, tag: String)

    suspend fun updateCallLogTag(phone: String, cleanPhone: String, last10: String, tag: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        updateCallLogTagBySpellings(spellings, tag)
    }

    suspend fun updateCallLogTag(phone: String, tag: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        updateCallLogTagBySpellings(spellings, tag)
    }

    /**
     * The tag survives only when it is 'UNKNOWN', in any case. For example, a row tagged 'BLOCKED' or with a
     * custom tag ends up with '', while 'UNKNOWN' stays.
     */
    @Query("UPDATE call_logs SET isSpam = 0, spamCategory = '', tag = CASE WHEN UPPER(tag) = 'UNKNOWN' THEN tag ELSE '' END WHERE phone IN (:spellings)")
    suspend fun unmarkSpamBySpellings(spellings: List<String>)

    suspend fun unmarkSpam(phone: String, cleanPhone: String, last10: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        unmarkSpamBySpellings(spellings)
    }

    suspend fun unmarkSpam(phone: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        unmarkSpamBySpellings(spellings)
    }

    /**
     * This overwrites any existing tag, 'BLOCKED' included.
     */
    @Query("UPDATE call_logs SET isSpam = 1, tag = 'SPAM', spamCategory = :category WHERE phone IN (:spellings)")
    suspend fun markSpamBySpellings(spellings: List<String>, category: String)

    suspend fun markSpam(phone: String, cleanPhone: String, last10: String, category: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        markSpamBySpellings(spellings, category)
    }

    suspend fun markSpam(phone: String, category: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        markSpamBySpellings(spellings, category)
    }

    /**
     * Only rows currently tagged 'BLOCKED' are cleared; rows with 'SPAM' or custom tags keep their
     * tag.
     */
    @Query("UPDATE call_logs SET tag = '' WHERE phone IN (:spellings) AND tag = 'BLOCKED'")
    suspend fun unblockCallLogsBySpellings(spellings: List<String>)

    suspend fun unblockCallLogs(phone: String, cleanPhone: String, last10: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        unblockCallLogsBySpellings(spellings)
    }

    suspend fun unblockCallLogs(phone: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        unblockCallLogsBySpellings(spellings)
    }

    /**
     * Like the unblock query, this clears only rows tagged 'SPAM'; isSpam and spamCategory
     * stay as they are.
     */
    @Query("UPDATE call_logs SET tag = '' WHERE phone IN (:spellings) AND tag = 'SPAM'")
    suspend fun clearSpamTagOnCallLogsBySpellings(spellings: List<String>)

    suspend fun clearSpamTagOnCallLogs(phone: String, cleanPhone: String, last10: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        clearSpamTagOnCallLogsBySpellings(spellings)
    }

    suspend fun clearSpamTagOnCallLogs(phone: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        clearSpamTagOnCallLogsBySpellings(spellings)
    }

    /**
     * A row is deleted only when all three tests pass. A MISSED row tagged 'BLOCKED' goes, while a row whose type is itself 'BLOCKED' stays.
     */
    @Query("DELETE FROM call_logs WHERE phone IN (:spellings) AND tag = 'BLOCKED' AND callType != 'BLOCKED'")
    suspend fun deleteCallLogsBySpellings(spellings: List<String>)

    /** Every row of the number, whatever its type or tag: the person's whole call history. */
    @Query("DELETE FROM call_logs WHERE phone IN (:spellings)")
    suspend fun deleteAllCallLogsBySpellings(spellings: List<String>)

    suspend fun deleteCallLogsByPhone(phone: String, cleanPhone: String, last10: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        deleteAllCallLogsBySpellings(spellings)
    }

    suspend fun deleteCallLogsByPhone(phone: String) {
        val spellings = phone.phoneSpellingSet()
        if (spellings.isEmpty()) return
        deleteAllCallLogsBySpellings(spellings)
    }

    @Query("DELETE FROM call_logs WHERE id IN (:ids)")
    suspend fun deleteCallLogsByIds(ids: List<Long>)

    // ── Clear All ─────────────────────────────────────────────────────────────

    @Query("DELETE FROM call_logs")
    suspend fun clearCallLogs()

    // ── Stats ─────────────────────────────────────────────────────────────────

    @Query("SELECT COUNT(*) FROM call_logs")
    suspend fun getCallLogCount(): Int

    /**
     * MAX over an empty table yields NULL, which is why the result is nullable.
     */
    @Query("SELECT MAX(timestamp) FROM call_logs")
    suspend fun getLatestCallLogTimestamp(): Long?

    @Query("SELECT COUNT(*) FROM call_logs WHERE timestamp >= :sinceTimestamp")
    suspend fun getCallLogCountSince(sinceTimestamp: Long): Int

    // ── Bulk Restore Helpers ──────────────────────────────────────────────────

    @Query("SELECT EXISTS(SELECT 1 FROM call_logs WHERE phone IN (:spellings) AND callType = 'OUTGOING' AND durationSeconds > 0 AND timestamp >= :sinceTimestamp LIMIT 1)")
    suspend fun hasRecentOutgoingCallBySpellings(spellings: List<String>, sinceTimestamp: Long): Boolean

    /**
     * With sinceTimestamp 1000, an OUTGOING row at 1200 with duration 0 does not count, but the same row with duration 5 does. An empty spelling list gives false
     * without querying.
     */
    suspend fun hasRecentOutgoingCall(cleanTarget: String, cleanDigits: String, sinceTimestamp: Long): Boolean {
        val spellings = cleanTarget.phoneSpellingSet()
        if (spellings.isEmpty()) return false
        return hasRecentOutgoingCallBySpellings(spellings, sinceTimestamp)
    }

    /**
     * Same outgoing-call test as the per-phone version, with no phone filter.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM call_logs WHERE callType = 'OUTGOING' AND durationSeconds > 0 AND timestamp >= :sinceTimestamp LIMIT 1)")
    suspend fun hasAnyRecentOutgoingCall(sinceTimestamp: Long): Boolean

    /**
     * Offset paging depends on a total order. The id DESC tie-break keeps rows with equal
     * timestamps in a fixed order, so consecutive pages neither repeat nor skip them while the
     * table is unchanged.
     */
    @Query("SELECT * FROM call_logs ${CallLogDao.ORDER_BY_RECENCY} LIMIT :limit OFFSET :offset")
    suspend fun getCallLogsPage(limit: Int, offset: Int): List<CallLogEntity>

    // ── Queries — List<CallLog> ───────────────────────────────────────────────

    @Query("SELECT * FROM call_logs WHERE phone IN (:phones) AND timestamp BETWEEN :fromTimestamp AND :toTimestamp")
    suspend fun getCallLogsForPhonesBetween(phones: List<String>, fromTimestamp: Long, toTimestamp: Long): List<CallLogEntity>

    // Paging 3 — Room generates the PagingSource.
    @Query("SELECT * FROM call_logs ${CallLogDao.ORDER_BY_RECENCY}")
    fun getCallLogsPaging(): PagingSource<Int, CallLogEntity>

    /**
     * Capped at LIST_LIMIT rows, whereas getAllCallLogsList returns the whole table.
     */
    @Query("SELECT * FROM call_logs ${CallLogDao.ORDER_BY_RECENCY} ${CallLogDao.LIST_LIMIT_SQL}")
    fun getAllCallLogs(): Flow<List<CallLogEntity>>

    @Query("SELECT * FROM call_logs ${CallLogDao.ORDER_BY_RECENCY}")
    suspend fun getAllCallLogsList(): List<CallLogEntity>

    @Query("SELECT * FROM call_logs WHERE callType = :type ${CallLogDao.ORDER_BY_RECENCY}")
    fun getCallLogsByType(type: String): Flow<List<CallLogEntity>>

    @Query("SELECT * FROM call_logs ${CallLogDao.ORDER_BY_RECENCY} LIMIT :limit")
    fun getRecentCallLogsFlow(limit: Int): Flow<List<CallLogEntity>>

    @Query("SELECT * FROM call_logs ${CallLogDao.ORDER_BY_RECENCY} LIMIT :limit")
    suspend fun getRecentCallLogs(limit: Int): List<CallLogEntity>

    /**
     * Any non-empty tag other than 'Unknown' (the tag a new row carries, in any case) counts, so
     * 'BLOCKED' rows appear here too. That overlap with getBlockedCalls is why getSpamCalls
     * removes duplicates by id.
     */
    @Query("SELECT * FROM call_logs WHERE UPPER(tag) != 'UNKNOWN' AND tag != '' ${CallLogDao.ORDER_BY_RECENCY} LIMIT :limit")
    fun getSpamFlaggedCalls(limit: Int): Flow<List<CallLogEntity>>

    /**
     * getSpamCalls reads 500 rows from each source, merges and re-sorts them by the same recency
     * order, then trims the result back to LIST_LIMIT.
     */
    @Query("SELECT * FROM call_logs WHERE tag = 'BLOCKED' ${CallLogDao.ORDER_BY_RECENCY} LIMIT :limit")
    fun getBlockedCalls(limit: Int): Flow<List<CallLogEntity>>

    // Spam-flagged and blocked rows merged without duplicates, newest first.
    fun getSpamCalls(): Flow<List<CallLogEntity>> = combine(
        getSpamFlaggedCalls(500),
        getBlockedCalls(500)
    ) { spamFlagged, blocked ->
        (spamFlagged + blocked)
            .distinctBy { it.id }
            .sortedWith(compareByDescending<CallLogEntity> { it.timestamp }.thenByDescending { it.id })
            .take(LIST_LIMIT)
    }

    @Query("SELECT * FROM call_logs WHERE tag = :tag ${CallLogDao.ORDER_BY_RECENCY} LIMIT :limit")
    fun getCallLogsByExactTag(tag: String, limit: Int): Flow<List<CallLogEntity>>

    /**
     * The ALL_TAGS sentinel returns the newest rows of every tag, untagged ones included; any
     * other value must match the tag exactly. Both paths stop at LIST_LIMIT.
     */
    fun getCallLogsByTag(tag: String): Flow<List<CallLogEntity>> {
        return if (tag == ALL_TAGS) {
            getRecentCallLogsFlow(LIST_LIMIT)
        } else {
            getCallLogsByExactTag(tag, LIST_LIMIT)
        }
    }

    /**
     * Blocked calls are grouped with missed and voicemail here, and, unlike the tag lists, this
     * result has no row limit.
     */
    @Query("""
        SELECT * FROM call_logs
        WHERE callType IN ('MISSED','VOICEMAIL','BLOCKED')
        ${CallLogDao.ORDER_BY_RECENCY}
    """)
    fun getMissedCalls(): Flow<List<CallLogEntity>>

    @Query("""
        SELECT * FROM call_logs
        WHERE callType = 'INCOMING'
        ${CallLogDao.ORDER_BY_RECENCY}
    """)
    fun getIncomingCalls(): Flow<List<CallLogEntity>>

    @Query("""
        SELECT * FROM call_logs
        WHERE callType = 'OUTGOING'
        ${CallLogDao.ORDER_BY_RECENCY}
    """)
    fun getOutgoingCalls(): Flow<List<CallLogEntity>>

    /**
     * The phone is compared exactly as stored, with no spelling expansion, so another spelling of
     * the same number returns null.
     */
    @Query("SELECT * FROM call_logs WHERE phone = :phone AND timestamp = :timestamp LIMIT 1")
    suspend fun getCallLogByPhoneAndTimestamp(phone: String, timestamp: Long): CallLogEntity?

    // ── Verified sender cleanup ───────────────────────────────────────────────
    //
    // Deletes "Unknown" placeholder rows whose number has a matching row in
    // verified_senders. Safe to call repeatedly — idempotent.

    @Query("""
        DELETE FROM call_logs
        WHERE (callerName = 'Unknown' OR callerName = '')
          AND id IN (
              SELECT cl.id FROM call_logs cl
              INNER JOIN verified_senders vs
                ON (
                    CASE WHEN length(cl.phone) >= 10
                        THEN substr(replace(replace(replace(replace(replace(cl.phone,' ',''),'-',''),'+',''),'(',''),')',''),-10,10)
                        ELSE '' END
                  ) = vs.last10
                AND length(vs.last10) = 10
              WHERE cl.callerName = 'Unknown' OR cl.callerName = ''
          )
    """)
    /**
     * Each phone is stripped of spaces, '-', '+', '(' and ')', then cut to its last 10 characters.
     * For example, "+1 (555) 123-4567" becomes "5551234567". The length test applies to the raw
     * phone, and phones under 10 characters map to '', which never equals a last10 of length 10.
     */
    suspend fun purgeVerifiedUserPlaceholders()

    /** Files the row of [phone] logged at [timestamp] as MISSED: a call that was never answered. */
    @Query("""
        UPDATE OR IGNORE call_logs SET callType = 'MISSED'
        WHERE phone = :phone AND timestamp = :timestamp
    """)
    /**
     * Matching is exact on phone and timestamp, so spellings of the number other than the one
     * stored do not match.
     */
    suspend fun fileTheCallThatWasNeverAnswered(phone: String, timestamp: Long)

    /** Files every incoming call that lasted no time as MISSED, by the rule of [isACallThatWasNeverAnswered]. */
    @Query("UPDATE OR IGNORE call_logs SET callType = 'MISSED' WHERE callType = 'INCOMING' AND durationSeconds = 0")
    suspend fun fileEveryCallThatWasNeverAnswered()

    /**
     * Removes the tag from every row that carries it, whatever the phone.
     */
    @Query("UPDATE call_logs SET tag = '' WHERE tag = :tag")
    suspend fun clearCallLogTag(tag: String)

    /**
     * If rows already carry newTag, the renamed rows join them and the two tags can no longer be
     * told apart.
     */
    @Query("UPDATE call_logs SET tag = :newTag WHERE tag = :oldTag")
    suspend fun renameCallLogTag(oldTag: String, newTag: String)

    /**
     * Empty tags are left out; the rest come back sorted alphabetically, at most TAG_LIMIT of
     * them.
     */
    @Query("SELECT DISTINCT tag FROM call_logs WHERE tag != '' ORDER BY tag ASC ${CallLogDao.TAG_LIMIT_SQL}")
    fun getAllDistinctTags(): Flow<List<String>>

    companion object {
        const val LIST_LIMIT = 500
        const val LIST_LIMIT_SQL = "LIMIT $LIST_LIMIT"
        const val TAG_LIMIT = 200
        const val TAG_LIMIT_SQL = "LIMIT $TAG_LIMIT"
        const val ALL_TAGS = "ALL"
        // The id DESC tie-break gives a deterministic order when timestamps are equal.
        const val ORDER_BY_RECENCY = "ORDER BY timestamp DESC, id DESC"
    }

}
