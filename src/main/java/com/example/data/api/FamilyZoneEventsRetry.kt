/*
 * Loads the arrival events with retries by handing retryWithBackoff a block that builds a new
 * FamilyZoneEventsRequest each time it runs.
 */
package com.example.data.api

import com.example.data.api.ParentalSyncService.FamilyZoneEvent

/**
 * Loads the family-zone arrival feed via [FamilyZoneEventsRequest],
 * retried through [ParentalSyncService.retryWithBackoff] with its
 * default settings.
 */
internal class FamilyZoneEventsRetry(
    private val groupCode: String,
    private val sinceMs: Long,
) {
    suspend operator fun invoke(): Result<ArrayList<FamilyZoneEvent>> =
        ParentalSyncService.retryWithBackoff {
            FamilyZoneEventsRequest(groupCode, sinceMs).execute()
        }
}

/** Arrivals and departures of the circle since [sinceMillis], fetched on the IO dispatcher with retries. */
suspend fun ParentalSyncService.getFamilyZoneEvents(groupCode: String, sinceMillis: Long): Result<List<ParentalSyncService.FamilyZoneEvent>> =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { FamilyZoneEventsRetry(groupCode, sinceMillis)() }
