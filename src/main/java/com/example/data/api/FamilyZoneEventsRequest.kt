/*
 * Fetches the family-zone arrival events recorded for a group since a given time and turns the
 * server's reply into a list of FamilyZoneEvent values. execute builds a JSON body, posts it
 * through ParentalSyncService and reads the reply with readReply. It then maps each entry of the
 * events array, and every outcome, thrown exceptions included, comes back as a Result instead of
 * escaping.
 */
package com.example.data.api

import com.example.data.api.ParentalSyncService.FamilyZoneEvent
import org.json.JSONObject

/**
 * Requests the family-zone arrival feed for [groupCode] since [sinceMs]
 * and parses the `events` array.
 *
 * This is the one-shot request half; the retry half is
 * [FamilyZoneEventsRetry].
 */
internal class FamilyZoneEventsRequest(
    private val groupCode: String,
    private val sinceMs: Long,
) {
    suspend fun execute(): Result<ArrayList<FamilyZoneEvent>> {
        return try {
            val requestBody = JSONObject().apply {
                // The code is trimmed and upper-cased before sending, so " ab12 " goes out as
                // "AB12".
                put("groupCode", groupCode.trim().uppercase())
                put("sinceMs", sinceMs)
            }
            val request = ParentalSyncService.postRequest("get_family_zone_events", requestBody)
            val result: Result<ArrayList<FamilyZoneEvent>> =
                ParentalSyncService.client.newCall(request).execute().use { response ->
                    val json =
                        try {
                            ParentalSyncService.readReply(
                                label = "getFamilyZoneEvents",
                                response = response,
                                errorFallback = "We couldn't load the arrival times just now. Please try again shortly.",
                            )
                        } catch (e: ParentalSyncException) {
                            // A ParentalSyncException from readReply becomes a failed Result here,
                            // so the outer catch only sees other exceptions, such as those from
                            // building or sending the request.
                            return@use Result.failure(e)
                        }
                    // optBoolean gives false when success is absent or not a boolean, so such
                    // replies take the refusal branch.
                    if (json.optBoolean("success")) {
                        val arr = json.optJSONArray("events")
                        val out = ArrayList<FamilyZoneEvent>()
                        // A reply without an events array still succeeds, with an empty list.
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                // Entries that are not JSON objects are skipped. Missing fields
                                // fall back to an empty string, 0.0 or 0L instead of failing the
                                // whole load.
                                val o = arr.optJSONObject(i) ?: continue
                                out.add(
                                    FamilyZoneEvent(
                                        eventId = o.optString("eventId", ""),
                                        zoneId = o.optString("zoneId", ""),
                                        zoneName = o.optString("zoneName", ""),
                                        memberPhone = o.optString("memberPhone", ""),
                                        memberName = o.optString("memberName", ""),
                                        eventType = o.optString("eventType", ""),
                                        latitude = o.optDouble("latitude", 0.0),
                                        longitude = o.optDouble("longitude", 0.0),
                                        occurredAtMs = o.optLong("occurredAtMs", 0L),
                                    ),
                                )
                            }
                        }
                        Result.success(out)
                    } else {
                        Result.failure(
                            ParentalSyncService.refusal(
                                json,
                                "We couldn't load the arrival times just now. Please try again shortly.",
                            ),
                        )
                    }
                }
            // Whatever logIfFailure returns is the value of execute.
            ParentalSyncService.logIfFailure(result, "getFamilyZoneEvents")
        } catch (e: Exception) {
            ParentalSyncService.logFailure("getFamilyZoneEvents", e)
            Result.failure(e)
        }
    }
}
