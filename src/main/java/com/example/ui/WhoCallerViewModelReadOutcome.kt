/*
 * Delegates directly to readCallLogPage, returning one page of device call rows for the given
 * window start and cursor.
 */
package com.example.ui

import android.content.Context

import com.example.util.CallLogLoadingPlan

suspend fun WhoCallerViewModel.readOutcome(
        context: Context,
        windowStart: Long,
        cursor: CallLogLoadingPlan.HistoryCursor?
    ): CallLogLoadingPlan.HistoryPage<WhoCallerViewModel.DeviceCallRow> = readCallLogPage(context, windowStart, cursor)
