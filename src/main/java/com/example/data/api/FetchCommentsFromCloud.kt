/*
 * Asks the backend for the reviews left on a phone number. The number is cleaned and posted as
 * JSON to the get_caller_reviews action on Dispatchers.IO, and the returned comments array is
 * converted by readDirectoryReviews. A missing body, a false success flag, a missing array or any
 * exception all return an empty list, so callers cannot tell a failure apart from a number with no
 * reviews.
 */
package com.example.data.api

import com.example.data.model.PhoneCommentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun HostingerSyncService.fetchCommentsFromCloud(phone: String): List<PhoneCommentEntity> = withContext(Dispatchers.IO) {
    try {
        // Keep only digits and '+'
        val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
        // For example, "+1 (555) 010-2233" is sent as "+15550102233".
        val payload = JSONObject(); payload.put("phone", cleanPhone)
        val body = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url("$BASE_URL?action=get_caller_reviews").post(body).build()

        client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: return@withContext emptyList()
            val json = JSONObject(bodyStr)
            if (!json.optBoolean("success")) return@withContext emptyList()
            val reviews = json.optJSONArray("comments") ?: return@withContext emptyList()
            // The cleaned number is passed on rather than the raw input, together with "Community
            // User" and true, where getCommentsFromCloud passes "User" and no flag.
            readDirectoryReviews(reviews, cleanPhone, "Community User", true)
        }
    } catch (e: Exception) {
        emptyList()
    }
}
