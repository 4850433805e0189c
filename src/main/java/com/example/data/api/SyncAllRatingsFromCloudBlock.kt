/*
 * Fetches caller records and comments from the cloud on the IO dispatcher and turns the JSON reply
 * into CallerEntity and PhoneCommentEntity lists. A non-empty phone list is sent as a POST body
 * and an empty one as a bare GET. A missing body, unparsable JSON, a false success flag and any
 * exception all give the same result of two empty lists. The HTTP status code is never read, so
 * only the success field decides.
 */
package com.example.data.api

import com.example.data.api.HostingerSyncService.CloudSyncRatingsResult
import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Body of [HostingerSyncService.syncAllRatingsFromCloud]. */
internal suspend fun HostingerSyncService.syncAllRatingsFromCloudBlock(phoneNumbers: List<String>): CloudSyncRatingsResult = withContext(Dispatchers.IO) {
        try {
            // With no numbers there is no body to send, so the same action is requested by GET
            // without a phone list.
            val request = if (phoneNumbers.isNotEmpty()) {
                // At most 500 numbers are sent in one request.
                val cleaned = phoneNumbers.take(500)
                val body = JSONObject().apply {
                    put("phones", JSONArray().apply { cleaned.forEach { put(it) } })
                }
                Request.Builder().url("$BASE_URL?action=sync_all_ratings")
                    .post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
            } else {
                Request.Builder().url("$BASE_URL?action=sync_all_ratings").get().build()
            }
            // execute() blocks, which is why the block runs on Dispatchers.IO, and use closes the
            // response on every path.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string()
                // runCatching turns a body that is not JSON into null instead of throwing, so it
                // falls into the empty-result branch.
                val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
                when {
                    json == null -> {
                        CloudSyncRatingsResult(emptyList(), emptyList())
                    }
                    json.optBoolean("success") -> {
                        val cloudCallers = mutableListOf<CallerEntity>()
                        val callersArr = json.optJSONArray("callers")
                        if (callersArr != null) {
                            for (i in 0 until callersArr.length()) {
                                val cloudCaller = callersArr.getJSONObject(i)
                                val rawName = cloudCaller.optString("name", "").trim()
                                // Exact matches of the three Unknown forms, compared without case,
                                // become an empty name. So does any name starting with "Verified
                                // User", so "verified user 42" is stored as "".
                                val validName = if (
                                    rawName.isNotBlank()
                                    && !rawName.equals("Unknown", ignoreCase = true)
                                    && !rawName.equals("Unknown Caller", ignoreCase = true)
                                    && !rawName.equals("Unknown Number", ignoreCase = true)
                                    // Placeholder names are stored as an empty name.
                                    && !rawName.startsWith("Verified User", ignoreCase = true)
                                    && !rawName.equals("Verified User", ignoreCase = true)
                                ) rawName else ""
                                // Missing fields take defaults: phone "", tag "Personal", location
                                // "India", carrier "Mobile Network", rating 0.0 and counts 0.
                                cloudCallers.add(
                                    CallerEntity(
                                        phone = cloudCaller.optString("phone", ""),
                                        name = validName,
                                        isSpam = cloudCaller.optBoolean("isSpam", false),
                                        spamCategory = cloudCaller.optString("spamCategory", "").takeIf { it.isNotBlank() },
                                        spamCount = cloudCaller.optInt("spamCount", 0),
                                        isVerified = cloudCaller.optBoolean("isVerified", false),
                                        tag = cloudCaller.optString("tag", "Personal"),
                                        location = cloudCaller.optString("location", "India"),
                                        carrier = cloudCaller.optString("carrier", "Mobile Network"),
                                        rating = cloudCaller.optDouble("rating", 0.0).toFloat(),
                                        ratingsCount = cloudCaller.optInt("ratingsCount", 0)
                                    )
                                )
                            }
                        }

                        // Parse comments
                        val cloudComments = mutableListOf<PhoneCommentEntity>()
                        val commentsArr = json.optJSONArray("comments")
                        if (commentsArr != null) {
                            for (i in 0 until commentsArr.length()) {
                                // getJSONObject throws if an element is not an object, and the
                                // outer catch then discards every caller and comment parsed so
                                // far.
                                val cloudComment = commentsArr.getJSONObject(i)
                                cloudComments.add(
                                    PhoneCommentEntity(
                                        phone = cloudComment.optString("phone", ""),
                                        rating = cloudComment.optDouble("rating", 0.0).toFloat(),
                                        comment = cloudComment.optString("comment", ""),
                                        authorName = cloudComment.optString("authorName", "User"),
                                        timestamp = cloudComment.optLong("timestamp", System.currentTimeMillis()),
                                        isVerifiedUser = cloudComment.optBoolean("isVerifiedUser", true)
                                    )
                                )
                            }
                        }

                        CloudSyncRatingsResult(cloudCallers, cloudComments)
                    }
                    else -> CloudSyncRatingsResult(emptyList(), emptyList())
                }
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "syncAllRatingsFromCloud exception: ${e.javaClass.simpleName}") // INTENT: metadata only
            // Network errors and malformed entries produce the same empty result as a server with
            // no data, so callers cannot tell them apart.
            CloudSyncRatingsResult(emptyList(), emptyList())
        }
    }
