/*
 * Fetches a group's saved places and maps the server's zones array into FamilyZone values. execute
 * posts a JSON body with the normalised group code, reads the reply through
 * ParentalSyncService.readReply and wraps every outcome, exceptions included, in a Result.
 */
package com.example.data.api

import com.example.data.api.ParentalSyncService.FamilyZone
import org.json.JSONObject

/**
 * Requests the family-zone saved-places list for [groupCode] and
 * parses the `zones` array.
 *
 * This is the one-shot request half; the retry half is
 * [FamilyZonesRetry].
 */
internal class FamilyZonesRequest(
    private val groupCode: String,
) {
    suspend fun execute(): Result<ArrayList<FamilyZone>> {
        return try {
            val requestBody = JSONObject().apply {
                // Trimming and upper-casing send " ab12 " as "AB12".
                put("groupCode", groupCode.trim().uppercase())
            }
            val request = ParentalSyncService.postRequest("get_family_zones", requestBody)
            val result: Result<ArrayList<FamilyZone>> =
                ParentalSyncService.client.newCall(request).execute().use { response ->
                    val json =
                        try {
                            ParentalSyncService.readReply(
                                label = "getFamilyZones",
                                response = response,
                                errorFallback = "We couldn't load the saved places just now. Please try again shortly.",
                            )
                        } catch (e: ParentalSyncException) {
                            // return@use leaves only the use block, so the response is still
                            // closed and this failure still reaches logIfFailure.
                            return@use Result.failure(e)
                        }
                    // A missing or non-boolean success flag reads as false and is reported through
                    // refusal with the fallback message.
                    if (json.optBoolean("success")) {
                        val arr = json.optJSONArray("zones")
                        val out = ArrayList<FamilyZone>()
                        // No zones array yields a successful empty list.
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                // Non-object entries are dropped and the loop continues with the
                                // next index.
                                val o = arr.optJSONObject(i) ?: continue
                                out.add(
                                    FamilyZone(
                                        zoneId = o.optString("zoneId", ""),
                                        zoneName = o.optString("zoneName", ""),
                                        latitude = o.optDouble("zoneLatitude", 0.0),
                                        longitude = o.optDouble("zoneLongitude", 0.0),
                                        radiusMeters = o.optInt("radiusMeters", 150),
                                        createdByPhone = o.optString("createdByPhone", ""),
                                        updatedAtMs = o.optLong("updatedAtMs", 0L),
                                    ),
                                )
                            }
                        }
                        Result.success(out)
                    } else {
                        Result.failure(
                            ParentalSyncService.refusal(
                                json,
                                "We couldn't load the saved places just now. Please try again shortly.",
                            ),
                        )
                    }
                }
            ParentalSyncService.logIfFailure(result, "getFamilyZones")
        } catch (e: Exception) {
            ParentalSyncService.logFailure("getFamilyZones", e)
            Result.failure(e)
        }
    }
}
