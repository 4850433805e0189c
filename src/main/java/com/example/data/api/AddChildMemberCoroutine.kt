/*
 * Wraps addChildMemberAttempt in ParentalSyncService.retryWithBackoff and returns the Result it
 * yields.
 */
package com.example.data.api

import kotlin.Result

internal suspend fun addChildMemberCoroutine(
    groupCode: String,
    memberName: String,
    memberPhone: String
): Result<Boolean> = ParentalSyncService.retryWithBackoff {
    addChildMemberAttempt(groupCode, memberName, memberPhone)
}
