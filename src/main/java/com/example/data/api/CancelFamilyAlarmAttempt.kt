/*
 * Sends one cancel_family_alarm POST and maps the reply to a Result<Unit>. Trimmed fields go into
 * the body, readReply parses the response inside use, and the success flag picks success or a
 * refusal failure. Any exception is logged and returned as a failure.
 */
package com.example.data.api

import kotlin.Result
import org.json.JSONObject

internal suspend fun cancelFamilyAlarmAttempt(
    groupCode: String,
    memberPhone: String,
    alarmId: String
): Result<Unit> {
    return try {
        val response = ParentalSyncService.client.newCall(
            ParentalSyncService.postRequest("cancel_family_alarm", JSONObject().apply {
                put("groupCode", groupCode.trim().uppercase())
                // The phone is only trimmed here, not passed through resolveSelfPhone as the
                // acknowledge request does.
                put("memberPhone", memberPhone.trim())
                put("alarmId", alarmId.trim())
            })
        ).execute()
        val result: Result<Unit> = response.use {
            val json = try {
                ParentalSyncService.readReply(
                    label = "cancelFamilyAlarm",
                    response = it,
                    errorFallback = "We couldn't take that alarm back just now. Please try again shortly."
                )
            } catch (error: ParentalSyncException) {
                return@use Result.failure(error)
            }
            // A missing success field reads as false and becomes a refusal failure.
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(ParentalSyncService.refusal(
                json,
                "We couldn't take that alarm back just now. Please try again shortly."
            ))
        }
        ParentalSyncService.logIfFailure(result, "cancelFamilyAlarm")
    } catch (error: Exception) {
        // Exceptions from execute or parsing are logged, then returned rather than rethrown.
        ParentalSyncService.logFailure("cancelFamilyAlarm", error)
        Result.failure(error)
    }
}
