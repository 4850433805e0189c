/*
 * Packs callers, the user's own comments and spam reports into one JSON object and POSTs it to the
 * sync_bulk action. renewCloudSession runs first, and applySessionAuth adds session auth to the
 * request builder before it is built. Only an HTTP 200 counts as success. Other codes and
 * exceptions become Result.failure, with only the code or the exception class logged.
 */
package com.example.data.api

import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.SafeLog
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Body of [HostingerSyncService.syncBulkData]. */
internal suspend fun HostingerSyncService.syncBulkDataBlock(callers: List<CallerEntity>, comments: List<PhoneCommentEntity>, reports: List<com.example.data.model.SpamReportEntity>): Result<Unit> {
        return try {
            renewCloudSession()
            val json = JSONObject()

            val callersArr = JSONArray()
            callers.forEach { c ->
                callersArr.put(JSONObject().apply {
                    put("phone", c.phone)
                    put("name", c.name)
                    put("isSpam", c.isSpam)
                    // org.json drops a key whose value is null, so callers without a spamCategory
                    // are sent without that field.
                    put("spamCategory", c.spamCategory)
                    put("spamCount", c.spamCount)
                    put("isVerified", c.isVerified)
                    // The tag is always sent empty, whatever the entity holds.
                    put("tag", "")
                    put("location", c.location)
                    put("carrier", c.carrier)
                    put("rating", c.rating)
                    put("ratingsCount", c.ratingsCount)
                })
            }
            json.put("callers", callersArr)

            val commentsArr = JSONArray()
            // Without an account no comments are added, but an empty "comments" array is still
            // sent.
            if (com.example.util.ReviewIdentity.hasAccount()) {
                val displayName = com.example.util.ReviewIdentity.displayName()
                val accountPhone = com.example.util.ReviewIdentity.accountPhone()
                comments.forEach { cm ->
                    // Only this user's own reviews are uploaded.
                    if (!com.example.util.ReviewIdentity.isOwnReview(cm.id, cm.authorName)) return@forEach
                    commentsArr.put(JSONObject().apply {
                        put("phone", cm.phone)
                        put("rating", cm.rating)
                        put("comment", cm.comment)
                        // The account display name replaces the stored author unless it is blank.
                        // Every uploaded comment carries the account phone.
                        put("authorName", displayName.ifBlank { cm.authorName })
                        put("authorPhone", accountPhone)
                        put("timestamp", cm.timestamp)
                        put("isVerifiedUser", cm.isVerifiedUser)
                    })
                }
            }
            json.put("comments", commentsArr)

            val reportsArr = JSONArray()
            reports.forEach { r ->
                reportsArr.put(JSONObject().apply {
                    put("phone", r.phone)
                    put("callerName", r.callerName)
                    put("category", r.category)
                    put("comment", r.comment)
                    put("reporterName", r.reporterName)
                    put("timestamp", r.timestamp)
                })
            }
            json.put("reports", reportsArr)

            val requestBody = json.toString().toRequestBody(JSON_MEDIA_TYPE)
            val builder = Request.Builder()
                .url("$BASE_URL?action=sync_bulk")
                .post(requestBody)
            applySessionAuth(builder)
            val request = builder.build()

            client.newCall(request).execute().use { response ->
                if (response.code == 200) {
                    Result.success(Unit)
                } else {
                    SafeLog.w("HostingerSync", "syncBulkData HTTP ${response.code}")
                    Result.failure(Exception("HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Only the exception class is logged, so no message text or payload data reaches the
            // log.
            SafeLog.e("HostingerSync", "syncBulkData exception: ${e.javaClass.simpleName}") // INTENT: metadata only
            Result.failure(e)
        }
    }
