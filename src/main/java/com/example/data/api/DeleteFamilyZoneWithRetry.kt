/*
 * Runs one delete attempt on the IO dispatcher and repeats it through retryWithBackoff.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ParentalSyncService.deleteFamilyZone(groupCode: String, zoneId: String): Result<Unit> =
    withContext(Dispatchers.IO) {
        retryWithBackoff { deleteFamilyZoneAttempt(groupCode, zoneId) }
    }
