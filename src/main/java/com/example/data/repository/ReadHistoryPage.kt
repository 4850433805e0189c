package com.example.data.repository

import android.content.Context

import com.example.util.CallLogLoadingPlan

/** Reads one page of device call history at the given cursor. */
private suspend fun WhoCallerRepository.readHistoryPage(
    context: Context,
    lowerBound: Long?,
    cursor: CallLogLoadingPlan.HistoryCursor?
): CallLogLoadingPlan.HistoryPage<WhoCallerRepository.DeviceCall> = readDeviceHistoryPage(context, lowerBound, cursor)
