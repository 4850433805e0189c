/*
 * Runs removeMemberAttempt through retryWithBackoff on the IO dispatcher, because the attempt's
 * HTTP call blocks, and returns its Result unchanged.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes [memberPhone] from the group identified by
 * [groupCode]. Retried with backoff.
 */
suspend fun ParentalSyncService.removeMember(
    groupCode: String,
    memberPhone: String
): Result<Unit> = withContext(Dispatchers.IO) {
    retryWithBackoff { removeMemberAttempt(groupCode, memberPhone) }
}
