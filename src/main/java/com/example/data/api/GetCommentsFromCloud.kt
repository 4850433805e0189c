/*
 * Fetches the comments for a phone number. The number is reduced to digits and '+', posted as JSON
 * to the get_comments action on Dispatchers.IO, and the comments array is converted by
 * readDirectoryReviews with "User" as its third argument. A missing body, a false success flag, a
 * missing array or any exception all give an empty list instead of an error.
 */
package com.example.data.api

import com.example.data.model.PhoneCommentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun HostingerSyncService.getCommentsFromCloud(phone: String): List<PhoneCommentEntity> = withContext(Dispatchers.IO) {
    try {
        // Keep only digits and '+'
        val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
        val payload = JSONObject(); payload.put("phone", cleanPhone)

        val body = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url("$BASE_URL?action=get_comments").post(body).build()

        client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: return@withContext emptyList()
            val json = JSONObject(bodyStr)
            if (!json.optBoolean("success")) return@withContext emptyList()
            val comments = json.optJSONArray("comments") ?: return@withContext emptyList()
            readDirectoryReviews(comments, cleanPhone, "User")
        }
    } catch (e: Exception) {
        emptyList()
    }
}
