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

private const val UPDATE_MEMBER_FALLBACK = "We couldn't update that family member just now. Please try again."

/** Posts the new name and role; the reply is read but not yet judged. */
private fun rawUpdateMember(
    groupCode: String,
    memberPhone: String,
    memberName: String,
    role: String
): Result<org.json.JSONObject> = try {
    val body = org.json.JSONObject().apply {
        put("groupCode", groupCode.trim().uppercase())
        put("memberPhone", memberPhone.trim())
        put("memberName", memberName.trim())
        put("role", role)
    }
    ParentalSyncService.client.newCall(ParentalSyncService.postRequest("update_parental_member", body)).execute().use { response ->
        Result.success(ParentalSyncService.readReply("updateMember", response, UPDATE_MEMBER_FALLBACK))
    }
} catch (e: Exception) {
    ParentalSyncService.logFailure("updateMember", e)
    Result.failure(e)
}

/** A reply with success=true is done; any other reply is the server's refusal. */
private fun Result<org.json.JSONObject>.mapToResult(): Result<Unit> = ParentalSyncService.logIfFailure(
    mapCatching { json ->
        if (!json.optBoolean("success")) throw ParentalSyncService.refusal(json, UPDATE_MEMBER_FALLBACK)
    },
    "updateMember"
)
