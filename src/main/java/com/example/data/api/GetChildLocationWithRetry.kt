/*
 * Moves the single location attempt onto the IO dispatcher and wraps it in retryWithBackoff.
 */
package com.example.data.api

import com.example.data.model.ChildLocation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ParentalSyncService.getChildLocation(groupCode: String, memberPhone: String): Result<ChildLocation> =
    withContext(Dispatchers.IO) {
        retryWithBackoff { getChildLocationAttempt(groupCode, memberPhone) }
    }
