/*
 * Filters a page of device calls, inserts the rest in one batch, and reports progress by mutating
 * the Ref holders and the identity set it shares with the caller.
 */
package com.example.data.repository

import android.content.Context

import com.example.data.model.CallLogEntity

import kotlin.jvm.internal.Ref

/** Stores the not yet seen and not yet held calls of a device page and updates the read counters. */
private suspend fun WhoCallerRepository.recordDeviceCalls(
    deviceCalls: List<WhoCallerRepository.DeviceCall>,
    storedCallIdentities: HashSet<String>,
    context: Context,
    simSlotBySubscriptionId: HashMap<String, Int>,
    callsRead: Ref.IntRef,
    newestDate: Ref.ObjectRef<Long?>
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
