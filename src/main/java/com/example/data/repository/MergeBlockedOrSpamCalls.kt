/*
 * Combines device and stored calls into a newest-first list with one entry per phone, capped at
 * limit.
 */
package com.example.data.repository

import com.example.data.model.CallLogEntity

/**
 * Dedup runs before sorting, so a shared phone keeps its device entry.
 */
private suspend fun mergeBlockedOrSpamCalls(deviceCalls: List<CallLogEntity>, storedCalls: List<CallLogEntity>, limit: Int): List<CallLogEntity> =
    (deviceCalls + storedCalls)
        .distinctBy { it.phone }
        .sortedWith(compareByDescending<CallLogEntity> { it.timestamp }.thenByDescending { it.id })
        .take(limit)
