package com.example.data.paging

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource

import com.example.data.dao.CallLogDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity

import kotlinx.coroutines.flow.Flow

/**
 * Paging configuration for the call log.
 *
 * Instead of one giant Flow of the whole table, this object builds a [Pager] that loads the call log
 * page by page from the Room database. Use [pagedCallLog] anywhere you want to collect the call-log
 * feed as a [PagingData] stream.
 */
object CallLogPaging {

    /** Rows fetched per page. */
    const val PAGE_SIZE = 1000

    /** How far ahead of the user (in rows) Paging should start fetching the next page. */
    const val PREFETCH_DISTANCE = 1000

    /**
     * Placeholders are turned off: only rows that are actually loaded are emitted, so the list never
     * shows blank items for rows that haven't been fetched yet.
     */
    const val ENABLE_PLACEHOLDERS = false

    /** How many rows the very first load pulls in before paging switches to [PAGE_SIZE] chunks. */
    const val INITIAL_LOAD_SIZE = 1000

    /** The Room-backed paging source for the call log. */
    fun pagingSource(dao: CallLogDao): PagingSource<Int, CallLogEntity> = dao.getCallLogsPaging()

    /**
     * Builds a paged view of the call log.
     *
     * Each slice is read from the PagingSource-backed [CallLogDao] query, so the whole log is never
     * materialized in memory at once.
     *
     * @param dao the Room call-log DAO to page over.
     * @return a [PagingData] stream of call-log rows.
     */
    fun pagedCallLog(
        dao: CallLogDao,
    ): Flow<PagingData<CallLogEntity>> = Pager(
        config = PagingConfig(
            pageSize = PAGE_SIZE,
            prefetchDistance = PREFETCH_DISTANCE,
            enablePlaceholders = ENABLE_PLACEHOLDERS,
            initialLoadSize = INITIAL_LOAD_SIZE,
        ),
        pagingSourceFactory = { pagingSource(dao) },
    ).flow

    /** Convenience overload that pages straight off the database's call-log DAO. */
    fun pagedCallLog(
        database: WhoCallerDatabase,
    ): Flow<PagingData<CallLogEntity>> = pagedCallLog(database.callLogDao())
}
