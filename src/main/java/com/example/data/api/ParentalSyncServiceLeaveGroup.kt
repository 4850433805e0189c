/*
 * Runs leaveGroupAttempt through retryWithBackoff on the IO dispatcher, since the attempt makes a
 * blocking HTTP call, and returns that Result unchanged.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the calling member from the group identified by
 * [groupCode]. Retried with backoff.
 */
suspend fun ParentalSyncService.leaveGroup(
    groupCode: String,
    memberPhone: String
): Result<Unit> = withContext(Dispatchers.IO) {
    retryWithBackoff { leaveGroupAttempt(groupCode, memberPhone) }
}
