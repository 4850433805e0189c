/*
 * Sends one ack_family_alarm POST and turns the reply into a Result<Unit> instead of throwing. The
 * JSON body carries normalized fields, use closes the response, readReply parses it, and the
 * success flag chooses between success and a refusal failure. Exceptions are logged and returned
 * as failures.
 */
package com.example.data.api

import kotlin.Result
import org.json.JSONObject

internal suspend fun acknowledgeFamilyAlarmAttempt(
    groupCode: String,
    memberPhone: String,
    alarmId: String,
    state: ParentalSyncService.FamilyAlarmState
): Result<Unit> {
    return try {
        val response = ParentalSyncService.client.newCall(
            ParentalSyncService.postRequest("ack_family_alarm", JSONObject().apply {
                // Group codes are trimmed and upper-cased, so " ab12 " is sent as "AB12".
                put("groupCode", groupCode.trim().uppercase())
                // Unlike the add and cancel requests, the phone goes through resolveSelfPhone
                // rather than a plain trim.
                put("memberPhone", ParentalSyncService.resolveSelfPhone(memberPhone))
                put("alarmId", alarmId.trim())
                put("state", state.name)
            })
        ).execute()
        val result: Result<Unit> = response.use {
            // A rejected reply becomes a failed result; other errors reach the outer handler.
            val json = try {
                ParentalSyncService.readReply(
                    label = "acknowledgeFamilyAlarm",
                    response = it,
                    errorFallback = "We couldn't confirm that alarm just now. Please try again shortly."
                )
            } catch (error: ParentalSyncException) {
                return@use Result.failure(error)
            }
            // A missing success field reads as false, so it is treated as a refusal.
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(ParentalSyncService.refusal(
                json,
                "We couldn't confirm that alarm just now. Please try again shortly."
            ))
        }
        ParentalSyncService.logIfFailure(result, "acknowledgeFamilyAlarm")
    } catch (error: Exception) {
        ParentalSyncService.logFailure("acknowledgeFamilyAlarm", error)
        Result.failure(error)
    }
}
