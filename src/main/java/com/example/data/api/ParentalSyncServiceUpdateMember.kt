/*
 * Sends a member's name and role update for a group on the IO dispatcher, running each attempt
 * through retryWithBackoff; every attempt converts the raw reply with mapToResult.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ParentalSyncService.updateMember(
    groupCode: String,
    memberPhone: String,
    memberName: String,
    role: String
): Result<Unit> = withContext(Dispatchers.IO) {
    retryWithBackoff { updateMemberAttempt(groupCode, memberPhone, memberName, role) }
}

private suspend fun updateMemberAttempt(
    groupCode: String,
    memberPhone: String,
    memberName: String,
    role: String
): Result<Unit> = rawUpdateMember(groupCode, memberPhone, memberName, role).mapToResult()
