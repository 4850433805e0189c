/*
 * Loads a group's alarms for a member and scope and parses each entry with parseFamilyAlarm. The
 * group code and scope are trimmed and uppercased before sending. A rejected reply or a false
 * success flag becomes a failed Result, and other exceptions are logged and returned as failures.
 */
package com.example.data.api

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ParentalSyncService.getFamilyAlarmsAttempt(groupCode: String, memberPhone: String, scope: String): Result<List<ParentalSyncService.FamilyAlarmRecord>> = try {
    // The normalized code is kept so that every parsed alarm gets the same value that was sent.
    val normalizedGroup = groupCode.trim().uppercase()
    val body = JSONObject().apply {
        put("groupCode", normalizedGroup)
        put("memberPhone", memberPhone.trim())
        put("scope", scope.trim().uppercase())
    }

    client.newCall(postRequest("get_family_alarms", body)).execute().use { response ->
        // A rejected reply becomes a failed result instead of an exception.
        val reply = try {
            readReply(
                "getFamilyAlarms",
                response,
                "We couldn't load the family alarms just now. Please try again shortly.",
            )
        } catch (e: ParentalSyncException) {
            return@use Result.failure<List<ParentalSyncService.FamilyAlarmRecord>>(e)
        }
        if (reply.optBoolean("success")) {
            val alarms = mutableListOf<ParentalSyncService.FamilyAlarmRecord>()
            // A successful reply with no "alarms" array yields an empty list, not a failure.
            val alarmsArray = reply.optJSONArray("alarms") ?: JSONArray()
            for (i in 0 until alarmsArray.length()) {
                // An entry that is not a JSON object throws here. The outer catch then fails the
                // whole call, and no partial list is returned.
                val alarmJson = alarmsArray.getJSONObject(i)
                alarms.add(parseFamilyAlarm(alarmJson, normalizedGroup))
            }
            Result.success<List<ParentalSyncService.FamilyAlarmRecord>>(alarms)
        } else {
            Result.failure<List<ParentalSyncService.FamilyAlarmRecord>>(refusal(reply, "We couldn't load the family alarms just now. Please try again shortly."))
        }
    }.logIfFailure("getFamilyAlarms")
} catch (e: Exception) {
    logFailure("getFamilyAlarms", e)
    Result.failure(e)
}
