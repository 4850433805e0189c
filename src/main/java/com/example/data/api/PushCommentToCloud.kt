/*
 * Posts a caller comment as JSON to the backend's add_comment action and turns the reply into the
 * caller's updated rating and count. The cloud session is renewed first and its auth is then
 * applied to the request builder. The HTTP call blocks inside the coroutine. Any thrown exception,
 * including a malformed reply, becomes a failed Result.
 */
package com.example.data.api

import com.example.util.SafeLog
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends a comment to the cloud and returns after the HTTP roundtrip.
 *
 * Returns `Result.success(Pair<rating, ratingsCount>)` as read from the server
 * response; the rating falls back to the one sent and the count to 0.
 */
internal suspend fun pushCommentToCloud(
    phone: String,
    rating: Float,
    comment: String,
    authorName: String,
    callerName: String,
    authorPhone: String
): Result<Pair<Float, Int>> = try {
    HostingerSyncService.renewCloudSession()
    val body = JSONObject().apply {
        // Everything except digits and '+' is stripped, so "+1 (555) 010-2000" is sent as
        // "+15550102000"; the author phone below gets the same treatment.
        put("phone", phone.replace(Regex("[^\\d+]"), ""))
        put("rating", rating)
        put("comment", comment)
        put("authorName", authorName)
        put("callerName", callerName)
        put("authorPhone", authorPhone.replace(Regex("[^\\d+]"), ""))
        put("timestamp", System.currentTimeMillis())
    }.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)

    val request = Request.Builder()
        .url("${HostingerSyncService.BASE_URL}?action=add_comment")
        .post(body)
        .apply { HostingerSyncService.applySessionAuth(this) }
        .build()

    HostingerSyncService.client.newCall(request).execute().use { response ->
        if (response.code != 200) {
            SafeLog.w("HostingerSync", "pushCommentToCloud HTTP ${response.code}")
            Result.failure(Exception("HTTP ${response.code}"))
        } else {
            // A missing body becomes "", which JSONObject rejects with a JSONException that the
            // outer catch turns into a failure.
            val raw = response.body?.string().orEmpty()
            val json = JSONObject(raw)
            // If the reply has no usable "rating", the value that was sent is echoed back, e.g.
            // 4.5 stays 4.5.
            val newRating = json.optDouble("rating", rating.toDouble()).toFloat()
            val newCount = json.optInt("ratingsCount", 0)
            Result.success(newRating to newCount)
        }
    }
} catch (e: Exception) {
    SafeLog.e("HostingerSync", "pushCommentToCloud exception: ${e::class.java.simpleName}")
    Result.failure(e)
}
