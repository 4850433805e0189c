/*
 * Asks the server to delete a cover photo, naming its owner by handle and phone in a JSON POST
 * body, and reports the server's success flag. The shared client runs the call synchronously, and
 * use closes the response. Any exception, including an unparsable body, is logged and returned as
 * a failed Result.
 */
package com.example.data.api

import com.example.util.SafeLog
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class DeleteCoverPhotoRequest(private val handle: String, private val phone: String) {
    suspend fun execute(): Result<Boolean> {
        return try {
            val json = JSONObject().apply {
                put("handle", handle)
                put("phone", phone)
            }
            val body = json.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url("${HostingerSyncService.BASE_URL}?action=delete_cover_photo")
                .post(body)
                .build()
            HostingerSyncService.client.newCall(request).execute().use { response ->
                val resBody = response.body?.string() ?: ""
                val resJson = JSONObject(resBody)
                // A missing "success" field reads as false, so Result.success(false) means the
                // server replied but did not confirm the deletion.
                Result.success(resJson.optBoolean("success", false))
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSyncService", "deleteCoverPhoto failed", e)
            Result.failure(e)
        }
    }
}
