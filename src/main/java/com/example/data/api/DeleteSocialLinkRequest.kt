/*
 * Asks the server to delete a social link identified by its numeric id and the owner's handle,
 * sent as a JSON POST. Unlike a Boolean result, any refusal surfaces as Result.failure, so Unit
 * means the server confirmed the deletion. The error text comes from the server's "error" field
 * when present.
 */
package com.example.data.api

import okhttp3.RequestBody.Companion.toRequestBody

internal class DeleteSocialLinkRequest(private val handle: String, private val linkId: Int) {
    suspend fun execute(): Result<Unit> {
        return try {
            val json = org.json.JSONObject().apply {
                put("handle", handle)
                put("id", linkId)
            }

            val body = json.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)

            val request = okhttp3.Request.Builder()
                .url("${HostingerSyncService.BASE_URL}?action=delete_social_link")
                .post(body)
                .build()

            HostingerSyncService.client.newCall(request).execute().use { response ->
                val responseData = response.body?.string()
                // A null body becomes an "Empty response" failure before any JSON parsing is
                // tried.
                if (responseData != null) {
                    val resJson = org.json.JSONObject(responseData)
                    // optBoolean with no default treats a missing "success" field as false, so
                    // such a reply becomes a failure carrying the "error" text or "Delete failed".
                    if (resJson.optBoolean("success")) Result.success(Unit)
                    else Result.failure(Exception(resJson.optString("error", "Delete failed")))
                } else Result.failure(Exception("Empty response"))
            }
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message, and the exception itself
            // is returned to the caller.
            com.example.util.SafeLog.e("HostingerSync", "deleteSocialLink exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }
}
