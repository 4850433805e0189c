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

/**
 * One try at joining: posts the code with this member's name, phone and role, and on success gives
 * the circle's name and its parent's name, in that order.
 */
private fun ParentalSyncService.joinGroupAttempt(
    groupCode: String,
    memberName: String,
    memberPhone: String,
    role: String
): Result<Pair<String, String>> = try {
    val body = org.json.JSONObject().apply {
        put("groupCode", groupCode.trim().uppercase())
        put("memberName", memberName.trim())
        put("memberPhone", resolveSelfPhone(memberPhone))
        put("role", role)
    }
    client.newCall(postRequest("join_parental_group", body)).execute().use { response ->
        val fallback = "We couldn't join that family circle just now. Please check the code and try again."
        val json = try {
            readReply("joinGroup", response, fallback)
        } catch (e: ParentalSyncException) {
            return@use Result.failure(e)
        }
        if (json.optBoolean("success")) {
            Result.success(json.optString("groupName") to json.optString("parentName"))
        } else {
            Result.failure(refusal(json, fallback))
        }
    }.logIfFailure("joinGroup")
} catch (e: Exception) {
    logFailure("joinGroup", e)
    Result.failure(e)
}
