/*
 * Imports the device call log into the repository's table and returns an outcome that is first
 * passed through recordImportOutcome. When READ_CALL_LOG is granted, it picks either a fast
 * refresh from the stored deviceHistoryMark or a full walk of the device log. It then drives
 * CallLogLoadingPlan.walkPages, where importSystemCallLogsStep1 reads each page and
 * importSystemCallLogsStep2 consumes it. A new mark is written only after a complete walk.
 */
package com.example.data.repository

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.example.util.CallLogLoadingPlan
import com.example.util.SafeLog

internal suspend fun WhoCallerRepository.importSystemCallLogsWithOutcomeBody(context: Context): WhoCallerRepository.CallLogImportOutcome {
    return try {
        // Without the permission, nothing is queried and a zero-import COULD_NOT_READ outcome is
        // still recorded.
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_CALL_LOG
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return recordImportOutcome(
                WhoCallerRepository.CallLogImportOutcome(
                    imported = 0,
                    status = CallLogLoadingPlan.HistoryReadOutcome.COULD_NOT_READ,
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
        val lookupCache = HashMap<String, String?>()
        val seenKeys = HashSet<String>()
        var newest: Long? = null
        var totalImported = 0

        // Step 2 receives the current totalImported and newest values and reports updates through
        // the onTotalImported and onNewest lambdas, so both values accumulate across pages.
        val outcome = CallLogLoadingPlan.walkPages(
            readNext = { request -> importSystemCallLogsStep1(context = context, request = request, fastRefreshStart = fastRefreshStart) },
            onPage = { page ->
                importSystemCallLogsStep2(seenKeys = seenKeys, context = context, lookupCache = lookupCache, page = page, totalImported = totalImported, onTotalImported = { totalImported = it }, newest = newest, onNewest = { newest = it })
            },
        )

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
            deviceHistoryMark = WhoCallerRepository.DeviceHistoryMark(
                newestDate = newestWritten,
                callsKnown = written,
            )
        }

        recordImportOutcome(WhoCallerRepository.CallLogImportOutcome(totalImported, outcome))
    } catch (e: Exception) {
        // Any exception becomes a zero-import COULD_NOT_READ outcome, and the running total is
        // discarded.
        SafeLog.e("WhoCallerRepo", "importSystemCallLogs failed", e)
        recordImportOutcome(
            WhoCallerRepository.CallLogImportOutcome(
                imported = 0,
                status = CallLogLoadingPlan.HistoryReadOutcome.COULD_NOT_READ,
            )
        )
    }
}
