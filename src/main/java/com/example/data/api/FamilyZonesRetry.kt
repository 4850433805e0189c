/*
 * Loads the saved places with retries; retryWithBackoff receives a block that builds a new
 * FamilyZonesRequest each time it runs.
 */
package com.example.data.api

import com.example.data.api.ParentalSyncService.FamilyZone

/**
 * Loads the family-zone saved-places list via [FamilyZonesRequest],
 * retried through [ParentalSyncService.retryWithBackoff] with its
 * default settings.
 */
internal class FamilyZonesRetry(
    private val groupCode: String,
) {
    suspend operator fun invoke(): Result<ArrayList<FamilyZone>> =
        ParentalSyncService.retryWithBackoff { FamilyZonesRequest(groupCode).execute() }
}

/** Saved places of the circle, fetched on the IO dispatcher with retries. */
suspend fun ParentalSyncService.getFamilyZones(groupCode: String): Result<List<ParentalSyncService.FamilyZone>> =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { FamilyZonesRetry(groupCode)() }
