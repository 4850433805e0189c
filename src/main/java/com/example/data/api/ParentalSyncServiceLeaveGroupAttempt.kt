/*
 * Posts one leave request and maps the reply to a Result; readReply rejections, replies without
 * success true and thrown exceptions all end as failures.
 */
package com.example.data.api

import org.json.JSONObject

internal suspend fun ParentalSyncService.leaveGroupAttempt(
    groupCode: String,
    memberPhone: String
): Result<Unit> = try {
    val body = JSONObject().apply {
        put("groupCode", groupCode.trim().uppercase())
        put("memberPhone", resolveSelfPhone(memberPhone))
    }
    val request = postRequest("leave_parental_group", body)
    client.newCall(request).execute().use { response ->
        // A rejected reply becomes a failed result that still passes through logIfFailure
        val jsonBody = try {
            readReply(
                "leaveGroup", response,
                "We couldn't remove you from the family circle just now. Please try again."
            )
        } catch (e: ParentalSyncException) {
            return@use Result.failure(e)
        }
        // optBoolean reads a missing success field as false, so such replies count as refusals.
        if (jsonBody.optBoolean("success")) {
            Result.success(Unit)
        } else {
            Result.failure(
                refusal(jsonBody, "We couldn't remove you from the family circle just now. Please try again.")
            )
        }
    }.logIfFailure("leaveGroup")
} catch (e: Exception) {
    // Covers failures outside reply handling, such as building or sending the request.
    logFailure("leaveGroup", e)
    Result.failure(e)
}
