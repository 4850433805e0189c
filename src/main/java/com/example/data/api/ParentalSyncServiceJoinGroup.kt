/*
 * Switches to the IO dispatcher and passes joinGroupAttempt, with its arguments unchanged, to
 * retryWithBackoff, returning that call's Result of two strings as is.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Joins an existing parental supervision group using its group code.
 * Retried with backoff.
 */
suspend fun ParentalSyncService.joinGroup(
    groupCode: String,
    memberName: String,
    memberPhone: String,
    role: String
): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
    retryWithBackoff { joinGroupAttempt(groupCode, memberName, memberPhone, role) }
}
