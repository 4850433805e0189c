/*
 * Posts one keyword-triggered Instagram reply rule for a device to the save_instagram_rule action
 * on the IO dispatcher, and maps the server's JSON reply to a Result. Network errors, unparseable
 * replies and server-side refusals all come back as Result.failure rather than being thrown.
 */
package com.example.data.api

import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun saveInstagramRule(
    deviceId: String,
    username: String,
    keywords: String,
    replyMessage: String,
    requireFollow: Boolean,
    linkUrl: String?
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("deviceId", deviceId)
                put("instagramUsername", username)
                put("triggerKeywords", keywords)
                put("replyMessage", replyMessage)
                // Booleans go out as 1 or 0, and every rule saved here is sent with isActive set
                // to 1.
                put("requireFollow", if (requireFollow) 1 else 0)
                // When linkUrl is null, org.json's put removes the key, so the field is left out
                // of the body rather than sent as null.
                put("linkUrl", linkUrl)
                put("isActive", 1)
            }
            val requestBody = json.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url(HostingerSyncService.BASE_URL + "?action=save_instagram_rule")
                .post(requestBody)
                .build()
            HostingerSyncService.client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (body != null) {
                    val jsonResponse = JSONObject(body)
                    // optBoolean yields false when success is missing or is not a boolean, so such
                    // replies count as failures.
                    if (jsonResponse.optBoolean("success")) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception(jsonResponse.optString("error", "Save failed")))
                    }
                } else {
                    Result.failure(Exception("Empty response"))
                }
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "saveInstagramRule exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }
}
