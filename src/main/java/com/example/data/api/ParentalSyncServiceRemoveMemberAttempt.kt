/*
 * Posts one request to drop a member and maps the reply to a Result, failing on readReply
 * rejections, replies lacking success true, or any exception.
 */
package com.example.data.api

import org.json.JSONObject

internal suspend fun ParentalSyncService.removeMemberAttempt(
    groupCode: String,
    memberPhone: String
): Result<Unit> = try {
    val body = JSONObject().apply {
        // The phone is only trimmed, but the code is also uppercased, so " ab12 " goes out as
        // "AB12".
        put("groupCode", groupCode.trim().uppercase())
        put("memberPhone", memberPhone.trim())
    }
    val request = postRequest("remove_parental_member", body)
    client.newCall(request).execute().use { response ->
        // A rejected reply becomes a failed result that still passes through logIfFailure
        val jsonBody = try {
            readReply(
                "removeMember", response,
                "We couldn't remove that family member just now. Please try again."
            )
        } catch (e: ParentalSyncException) {
            return@use Result.failure(e)
        }
        if (jsonBody.optBoolean("success")) {
            Result.success(Unit)
        } else {
            Result.failure(refusal(jsonBody, "We couldn't remove that family member just now. Please try again."))
        }
    }.logIfFailure("removeMember")
} catch (e: Exception) {
    // Logs and returns errors raised outside reply handling, such as a failed network call.
    logFailure("removeMember", e)
    Result.failure(e)
}
