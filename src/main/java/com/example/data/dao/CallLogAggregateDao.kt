/*
 * Declares two read-only aggregate queries over call_logs. The per-number grouping is a Flow that
 * Room runs again whenever the table changes. The totals query is a one-shot count and duration
 * sum from a cutoff timestamp. The LIMIT clause is built from compile-time constants, so the whole
 * SQL string stays constant, as annotation arguments require.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Aggregate queries over the call log. The results are plain result shapes
 * ([CallLogPersonAggregate], [CallLogTotals]), not Room entities.
 */
@Dao
interface CallLogAggregateDao {

    /**
     * One row per phone number with its call count and newest call timestamp, newest first,
     * capped at [PERSON_LIMIT] rows.
     */
    @Query(
        "SELECT phone, COUNT(*) AS callCount, MAX(timestamp) AS lastCallTimestamp " +
            "FROM call_logs " +
            "GROUP BY phone " +
            "ORDER BY lastCallTimestamp DESC " +
            "$PERSON_LIMIT_SQL",
    )
    fun observePerPersonAggregates(): Flow<List<CallLogPersonAggregate>>

    /**
     * Count and summed duration of every call at or after [sinceTimestamp].
     */
    @Query(
        "SELECT COUNT(*) AS callCount, " +
            "COALESCE(SUM(durationSeconds), 0) AS talkTimeSeconds " +
            "FROM call_logs WHERE timestamp >= :sinceTimestamp",
    )
    /**
     * COALESCE turns the NULL sum over an empty range into 0, so a cutoff later than every call
     * gives callCount 0 and talkTimeSeconds 0.
     */
    suspend fun getTotalsSince(sinceTimestamp: Long): CallLogTotals

    companion object {
        /**
         * Upper bound on the rows of the per-person grouping; each phone number contributes one row.
         */
        const val PERSON_LIMIT = 5_000

        /** The `LIMIT` clause for [PERSON_LIMIT], for use in query strings. */
        const val PERSON_LIMIT_SQL = "LIMIT $PERSON_LIMIT"
    }
}
