/*
 * Sends one add_child_member POST and maps the reply to a Result<Boolean>. The trimmed name and
 * phone and the normalized group code go into the body; readReply parses the closed-on-exit
 * response, and the success flag selects success or a refusal failure. Exceptions are logged and
 * returned as failures, never thrown.
 */
package com.example.data.api

import kotlin.Result
import org.json.JSONObject

internal suspend fun addChildMemberAttempt(
    groupCode: String,
    memberName: String,
    memberPhone: String
): Result<Boolean> {
    return try {
        val response = ParentalSyncService.client.newCall(
            ParentalSyncService.postRequest("add_child_member", JSONObject().apply {
                // Trimmed and upper-cased, so " xy9 " becomes "XY9".
                put("groupCode", groupCode.trim().uppercase())
                put("memberName", memberName.trim())
                put("memberPhone", memberPhone.trim())
                // Members added here always get the child role.
                put("role", "child")
            })
        ).execute()
        val result: Result<Boolean> = response.use {
            // A ParentalSyncException from readReply becomes this result directly, so the success
            // check is skipped.
            val json = try {
                ParentalSyncService.readReply(
                    label = "addChildMember",
                    response = it,
                    errorFallback = "We couldn't add that family member just now. Please try again."
                )
            } catch (error: ParentalSyncException) {
                return@use Result.failure(error)
            }
            // The Boolean is only ever true; every unsuccessful path yields a failure, never
            // false.
            if (json.optBoolean("success")) Result.success(true)
            else Result.failure(ParentalSyncService.refusal(
                json,
                "We couldn't add that family member just now. Please try again."
            ))
        }
        ParentalSyncService.logIfFailure(result, "addChildMember")
    } catch (error: Exception) {
        ParentalSyncService.logFailure("addChildMember", error)
        Result.failure(error)
    }
}
