/*
 * Wraps the caller and call-log DAOs in suspend calls that record, delete and deduplicate call
 * history. The write and delete calls catch and log every exception, so their callers never see a
 * failure. The read and bulk-insert calls pass DAO exceptions through. clearAllCallLogs resets the
 * shared deviceHistoryMark.
 */
package com.example.data.repository

import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.model.CallLogEntity
import com.example.util.CallLogOrdering
import com.example.util.SafeLog

class WhoCallerRepository(
    private val callerDao: CallerDao,
    private val callLogDao: CallLogDao
) {
    /**
     * Volatile makes a value set on one thread visible to coroutines on other threads.
     */
    @Volatile
    var deviceHistoryMark: DeviceHistoryMark? = null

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
}
