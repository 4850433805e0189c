/*
 * Sends one request to remove a family zone and turns every outcome into a Result instead of
 * letting it escape. A reply that readReply rejects, or one whose success flag is not true,
 * becomes a failure. Any other exception is caught by the outer try, logged and returned as a
 * failure.
 */
package com.example.data.api

import org.json.JSONObject

internal suspend fun ParentalSyncService.deleteFamilyZoneAttempt(groupCode: String, zoneId: String): Result<Unit> = try {
    val body = JSONObject().apply {
        // The group code is trimmed and uppercased, so " ab12 " is sent as "AB12". The zone id is
        // only trimmed.
        put("groupCode", groupCode.trim().uppercase())
        put("zoneId", zoneId.trim())
    }

    client.newCall(postRequest("delete_family_zone", body)).execute().use { response ->
        // A rejected reply becomes a failed result instead of an exception.
        val reply = try {
            readReply("deleteFamilyZone", response, "We couldn't remove that place just now. Please try again shortly.")
        } catch (e: ParentalSyncException) {
            // Returning from the use lambda still lets use close the response.
            return@use Result.failure<Unit>(e)
        }
        if (reply.optBoolean("success")) Result.success(Unit)
        else Result.failure<Unit>(refusal(reply, "We couldn't remove that place just now. Please try again shortly."))
    }.logIfFailure("deleteFamilyZone")
} catch (e: Exception) {
    logFailure("deleteFamilyZone", e)
    Result.failure(e)
}
