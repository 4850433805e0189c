/*
 * Sends a username, comment and device id to the simulate_instagram_dm action on the IO dispatcher
 * and hands back the server's JSON reply as it is.
 */
package com.example.data.api

import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun simulateInstagramDm(username: String, comment: String, deviceId: String): JSONObject? {
    return withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("username", username)
                put("comment", comment)
                put("deviceId", deviceId)
            }
            val requestBody = json.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url(HostingerSyncService.BASE_URL + "?action=simulate_instagram_dm")
                .post(requestBody)
                .build()
            HostingerSyncService.client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (body != null) {
                    // Returns null instead of throwing when the body is missing or is not valid
                    // JSON. Unlike the save calls, this one does not inspect the success field.
                    runCatching { JSONObject(body) }.getOrNull()
                } else null
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "simulateInstagramDm exception: ${e.javaClass.simpleName}")
            // Callers get null for transport errors too, so null alone does not tell them which
            // step failed.
            null
        }
    }
}
