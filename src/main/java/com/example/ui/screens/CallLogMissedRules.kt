package com.example.ui.screens

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.util.CallLogOrdering

/**
 * The one rule that decides whether a call carries the "missed" presentation.
 */
object CallLogMissedRules {

    /**
     * The newest call in [allLogs], by the same order as [CallLogOrdering.sortedByRecency]
     * with the timestamp and the id as the key.
     */
    fun newestCall(allLogs: List<CallLogEntity>): CallLogEntity? =
        CallLogOrdering.sortedByRecency(
            records = allLogs,
            keyOf = { CallLogOrdering.key(it.timestamp, it.id) }
        ).firstOrNull()

    /**
     * Whether a call of [callType] shows as missed: only a missed call, and only when
     * [allLogs] is empty or its newest call is missed.
     */
    fun isShoutedAbout(callType: CallType, allLogs: List<CallLogEntity>): Boolean =
        callType == CallType.MISSED && (allLogs.isEmpty() || isLastCallMissed(allLogs))

    /** [isShoutedAbout] for a call row rather than a bare type: the row must be the newest call. */
    fun isShoutedAbout(call: CallLogEntity, allLogs: List<CallLogEntity>): Boolean =
        call.callType == CallType.MISSED && (allLogs.isEmpty() || newestCall(allLogs)
            ?.let { it.timestamp == call.timestamp && it.id == call.id && it.callType == call.callType }
            ?: true)

    /** Whether the newest call in [allLogs] is missed. */
    fun isLastCallMissed(allLogs: List<CallLogEntity>): Boolean =
        newestCall(allLogs)?.callType == CallType.MISSED
}
