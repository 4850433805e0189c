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
                                val obj = callersArr.getJSONObject(i)
                                val rawName = obj.optString("name", "").trim()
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
                                        phone = obj.optString("phone", ""),
                                        name = validName,
                                        isSpam = obj.optBoolean("isSpam", false),
                                        spamCategory = obj.optString("spamCategory", "").takeIf { it.isNotBlank() },
                                        spamCount = obj.optInt("spamCount", 0),
                                        isVerified = obj.optBoolean("isVerified", false),
                                        tag = obj.optString("tag", "Personal"),
                                        location = obj.optString("location", "India"),
                                        carrier = obj.optString("carrier", "Mobile Network"),
                                        rating = obj.optDouble("rating", 0.0).toFloat(),
                                        ratingsCount = obj.optInt("ratingsCount", 0)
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
                                val obj = commentsArr.getJSONObject(i)
                                cloudComments.add(
                                    PhoneCommentEntity(
                                        phone = obj.optString("phone", ""),
                                        rating = obj.optDouble("rating", 0.0).toFloat(),
                                        comment = obj.optString("comment", ""),
                                        authorName = obj.optString("authorName", "User"),
                                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                                        isVerifiedUser = obj.optBoolean("isVerifiedUser", true)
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
