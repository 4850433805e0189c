/*
 * Saves a family zone: the public function moves to the IO dispatcher and wraps
 * saveFamilyZoneAttempt in retryWithBackoff, and each attempt sends the trimmed fields as JSON,
 * posts them and builds a FamilyZone from the reply's zone object. Rejected replies, refusals, a
 * success reply without a zone, and thrown exceptions all come back as failed Results.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Saves a family zone for the group identified by [groupCode].
 * Retried with backoff.
 */
suspend fun ParentalSyncService.saveFamilyZone(
    groupCode: String,
    zoneId: String,
    zoneName: String,
    latitude: Double,
    longitude: Double,
    radiusMeters: Int
): Result<ParentalSyncService.FamilyZone> = withContext(Dispatchers.IO) {
    retryWithBackoff {
        saveFamilyZoneAttempt(groupCode, zoneId, zoneName, latitude, longitude, radiusMeters)
    }
}

private suspend fun ParentalSyncService.saveFamilyZoneAttempt(
    groupCode: String,
    zoneId: String,
    zoneName: String,
    latitude: Double,
    longitude: Double,
    radiusMeters: Int
): Result<ParentalSyncService.FamilyZone> = try {
    val body = JSONObject().apply {
        // Strings are trimmed and the group code uppercased; coordinates and radius are sent
        // unchanged, with no range check here.
        put("groupCode", groupCode.trim().uppercase())
        put("zoneId", zoneId.trim())
        put("zoneName", zoneName.trim())
        put("zoneLatitude", latitude)
        put("zoneLongitude", longitude)
        put("radiusMeters", radiusMeters)
    }
    val request = postRequest("save_family_zone", body)
    client.newCall(request).execute().use { response ->
        // A rejected reply becomes a failed result that still passes through logIfFailure
        val jsonBody = try {
            readReply(
                "saveFamilyZone", response,
                "We couldn't save that place just now. Please try again shortly."
            )
        } catch (e: ParentalSyncException) {
            return@use Result.failure(e)
        }
        if (jsonBody.optBoolean("success")) {
            val zoneJson = jsonBody.optJSONObject("zone")
            // Success alone is not enough: a reply with success true but no zone object still
            // fails with the generic message.
            if (zoneJson == null) {
                Result.failure(
                    ParentalSyncException("We couldn't save that place just now. Please try again shortly.")
                )
            } else {
                // Missing zone fields fall back to empty strings or zero, except radiusMeters,
                // which falls back to the requested value: asking for 150 with no radius in the
                // reply gives a zone of 150.
                Result.success(
                    ParentalSyncService.FamilyZone(
                        zoneId = zoneJson.optString("zoneId", ""),
                        zoneName = zoneJson.optString("zoneName", ""),
                        latitude = zoneJson.optDouble("zoneLatitude", 0.0),
                        longitude = zoneJson.optDouble("zoneLongitude", 0.0),
                        radiusMeters = zoneJson.optInt("radiusMeters", radiusMeters),
                        createdByPhone = zoneJson.optString("createdByPhone", ""),
                        updatedAtMs = zoneJson.optLong("updatedAtMs", 0L)
                    )
                )
            }
        } else {
            Result.failure(refusal(jsonBody, "We couldn't save that place just now. Please try again shortly."))
        }
    }.logIfFailure("saveFamilyZone")
} catch (e: Exception) {
    logFailure("saveFamilyZone", e)
    Result.failure(e)
}
