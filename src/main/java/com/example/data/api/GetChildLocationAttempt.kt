/*
 * Fetches a group member's latest location and maps the reply into a ChildLocation. A reply that
 * readReply rejects, or one whose success flag is false, becomes a failed Result. A successful
 * reply that has no location object also fails, with its own message. Any other exception is
 * logged and returned as a failure.
 */
package com.example.data.api

import com.example.data.model.ChildLocation

import org.json.JSONObject

internal suspend fun ParentalSyncService.getChildLocationAttempt(groupCode: String, memberPhone: String): Result<ChildLocation> = try {
    val body = JSONObject().apply {
        put("groupCode", groupCode.trim().uppercase())
        put("memberPhone", memberPhone.trim())
    }

    client.newCall(postRequest("get_child_location", body)).execute().use { response ->
        // A rejected reply becomes a failed result instead of an exception.
        val reply = try {
            readReply("getChildLocation", response, "We couldn't load the live location just now. Please try again shortly.")
        } catch (e: ParentalSyncException) {
            return@use Result.failure<ChildLocation>(e)
        }

        // optBoolean treats a missing "success" key as false, so such a reply counts as a refusal.
        if (reply.optBoolean("success")) {
            val locationJson = reply.optJSONObject("location")
            if (locationJson != null) {
                // Missing fields fall back to defaults rather than failing. A reply with no
                // latitude places the child at 0.0.
                val lat = locationJson.optDouble("latitude", 0.0)
                val lng = locationJson.optDouble("longitude", 0.0)
                // The accuracy is read as a Double and narrowed to the Float that ChildLocation
                // takes.
                val acc = locationJson.optDouble("accuracy", 0.0).toFloat()
                val battery = locationJson.optInt("batteryLevel", 100)
                val address = locationJson.optString("addressText", "")
                // A missing timestamp becomes the device's clock at parse time, so the location
                // looks current.
                val timestamp = locationJson.optLong("timestamp", System.currentTimeMillis())
                
                Result.success(
                    ChildLocation(
                        latitude = lat,
                        longitude = lng,
                        accuracy = acc,
                        batteryLevel = battery,
                        addressText = address,
                        timestamp = timestamp
                    )
                )
            } else {
                // The server accepted the request but sent no location object.
                Result.failure<ChildLocation>(ParentalSyncException("There's no live location to show yet."))
            }
        } else {
            Result.failure<ChildLocation>(refusal(reply, "We couldn't load the live location just now. Please try again shortly."))
        }
    }.logIfFailure("getChildLocation")
} catch (e: Exception) {
    logFailure("getChildLocation", e)
    Result.failure(e)
}
