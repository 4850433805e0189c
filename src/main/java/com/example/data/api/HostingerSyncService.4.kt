/*
 * Sends caller-name suggestions, spam reports and spam withdrawals to a shared directory's HTTP
 * API, and reads back the comments for a number. Every request is built against BASE_URL with an
 * action query parameter. Each one passes through applySessionAuth, which attaches the cloud
 * session token when one qualifies, and then runs synchronously on the shared client inside
 * Dispatchers.IO. Only name suggestions are retried: suggestCallerName cleans the input,
 * offerNameUntilItLands repeats postSuggestedName, and the status carried by NameWriteException
 * decides whether another attempt follows. The other calls turn any non-200 status or thrown
 * exception into a failed Result or an empty list.
 */
package com.example.data.api

import com.example.data.model.PhoneCommentEntity
import com.example.util.AppConfig
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HostingerSyncService — talks to the shared directory's sync API over OkHttp.
 *
 * Requests go to [BASE_URL] with an `action` query parameter and carry the
 * cloud session token when one is available.
 */
object HostingerSyncService {

    /**
     * Built once, when the object is first used, and shared by every request below.
     */
    internal val client: OkHttpClient = AppConfig.buildPinnedClient()
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * A getter rather than a stored value, so AppConfig is asked again on each request and a
     * changed sync URL applies to the next call.
     */
    internal val BASE_URL: String get() = AppConfig.resolvedSyncUrl()

    // Sync payload models (serialized with Gson)
    data class HostingerSyncPayload(
        val contacts: List<HostingerContact>? = null,
        @SerializedName("call_logs") val callLogs: List<HostingerCallLog>? = null,
        @SerializedName("sms_logs") val smsLogs: List<HostingerSmsLog>? = null
    )

    /**
     * Gson writes fields marked with SerializedName under their snake_case keys, and by default it
     * leaves null payload lists out of the JSON.
     */
    data class HostingerContact(
        val phone: String,
        val name: String,
        @SerializedName("contact_id") val contactId: String,
        val status: String,
        val timestamp: Long
    )

    data class HostingerCallLog(
        val phone: String,
        val type: String,
        @SerializedName("call_date") val callDate: Long,
        val duration: Int,
        val timestamp: Long
    )

    data class HostingerSmsLog(
        val phone: String,
        val body: String,
        @SerializedName("sms_type") val smsType: String,
        @SerializedName("msg_date") val msgDate: Long,
        val timestamp: Long
    )

    /**
     * Raised when a shared name suggestion could not be saved. Carries the HTTP
     * code (0 when there was no answer) so callers can tell a transient failure
     * from a rejection.
     */
    class NameWriteException(val statusCode: Int, message: String) : Exception(message) {
        /**
         * Transient failures — no status (network/timeout = 0), request timeout,
         * server trouble, or rate limiting. Other client errors (4xx) will not
         * succeed by repetition.
         */
        fun isWorthRetrying(): Boolean =
            statusCode == 0 || statusCode == 408 || statusCode == 429 || statusCode >= 500
    }

    /**
     * Offers a user-entered caller name to the shared directory (action=suggest_name),
     * retrying transient failures.
     */
    suspend fun suggestCallerName(phone: String, name: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000"; a phone
            // with neither turns blank and is rejected below.
            val clean = phone.filter { it.isDigit() || it == '+' }
            if (clean.isBlank() || name.isBlank()) {
                // Bad input is refused before any network call and never enters the retry loop.
                return@withContext Result.failure(IllegalArgumentException("Missing phone or name"))
            }
            offerNameUntilItLands(clean, name)
        }

    /** Up to three attempts, waiting a little longer after each transient failure. */
    private suspend fun offerNameUntilItLands(clean: String, name: String): Result<Unit> {
        // Counts failed attempts; the third failure ends the loop.
        var attempt = 0
        while (true) {
            val outcome = postSuggestedName(clean, name)
            if (outcome.isSuccess) return Result.success(Unit)

            // A failure that carries no exception is treated like an unanswered request, status 0,
            // which counts as retryable.
            attempt++
            val failure = outcome.exceptionOrNull() ?: NameWriteException(0, "The shared directory did not answer")
            // Stops at the third failure, or at once for a status that isn't worth retrying; for
            // example, a 404 fails after one try while a 503 is tried three times.
            if (attempt >= 3 || !(failure is NameWriteException && failure.isWorthRetrying())) {
                return Result.failure(failure)
            }
            // Linear backoff waits 1500 ms after the first failure and 3000 ms after the second,
            // so there are at most 4.5 s of waiting before the final result.
            delay(1500L * attempt)
        }
    }

    /** One POST to action=suggest_name, reduced to a Result for the retry loop. */
    private fun postSuggestedName(clean: String, name: String): Result<Unit> {
        return try {
            val payload = JSONObject().apply {
                put("phone", clean)
                put("name", name)
                put("timestamp", System.currentTimeMillis())
            }
            val builder = Request.Builder()
                .url("$BASE_URL?action=suggest_name")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            applySessionAuth(builder)
            val request = builder.build()
            // use closes the response on every branch, including the early returns inside the
            // block.
            client.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    SafeLog.w("HostingerSync", "suggestCallerName HTTP ${response.code}")
                    // Keeps the real status so isWorthRetrying can sort it: 408, 429 or any 5xx
                    // leads to another attempt, while other codes do not.
                    return Result.failure(NameWriteException(response.code, "HTTP ${response.code}"))
                }
                val text = response.body?.string()
                // An empty or unparsable body counts as success; only a parsed object whose
                // success field is false is treated as a refusal.
                val body = if (!text.isNullOrBlank()) runCatching { JSONObject(text) }.getOrNull() else null
                if (body != null && body.has("success") && !body.optBoolean("success")) {
                    // A refusal carries status 200, which isWorthRetrying rejects, so the
                    // directory's refusal ends the loop; its error text, or a default, becomes the
                    // message.
                    return Result.failure(
                        NameWriteException(response.code, body.optString("error", "The shared directory refused the name"))
                    )
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            SafeLog.w("HostingerSync", "The shared directory could not be reached: ${e.javaClass.simpleName}")
            // Any thrown exception, such as a timeout or an unreachable host, maps to status 0,
            // which the loop retries; only the exception's class name is logged and kept.
            Result.failure(NameWriteException(0, e.javaClass.simpleName))
        }
    }

    /**
     * True for blank names and for caller-id placeholders such as "Unknown" or
     * "Unknown Caller" that carry no real name.
     */
    internal fun isPlaceholderCallerName(name: String): Boolean {
        // Trims and lowercases with Locale.ROOT so the lookup doesn't depend on the device
        // language; "  Unknown Caller " matches "unknown caller".
        val normalized = name.trim().lowercase(Locale.ROOT)
        return normalized.isBlank() || normalized in PLACEHOLDER_CALLER_NAMES
    }

    /**
     * Only exact, whole-name matches count, all in lowercase; "Unknown Caller 2" is not a
     * placeholder.
     */
    private val PLACEHOLDER_CALLER_NAMES = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "unlisted number",
        "private number",
        "no name",
        "spam",
        "not provided"
    )

    internal fun currentSessionToken(): String {
        val token = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        // Uses the token only when it has the expected prefix, is longer than 20 characters and
        // SessionAuthManager recognises it as a cloud session; any other token yields an empty
        // string, so no auth headers are added.
        return if (
            token.startsWith("wc_auth_") &&
            token.length > 20 &&
            SessionAuthManager.isCloudSessionToken(token)
        ) {
            token
        } else {
            ""
        }
    }

    internal fun applySessionAuth(builder: Request.Builder) {
        val token = currentSessionToken()
        if (token.isNotBlank()) {
            // The same token goes in both headers; with no qualifying token, the request is sent
            // without either header.
            builder.header("Authorization", "Bearer $token")
            builder.header("X-App-Token", token)
        }
    }

    /** Makes sure a valid cloud session exists; any failure is ignored. */
    internal suspend fun renewCloudSession() {
        // Exceptions from the renewal are dropped, so callers carry on, and later requests use
        // whatever token currentSessionToken finds at that point.
        runCatching { SessionAuthManager.ensureValidCloudSession() }
    }

    suspend fun updateCallerTagToCloud(phone: String, tag: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            Result.success(Unit)
        }

    /** Sends a spam report for [phone] to the shared directory (action=report_spam). */
    suspend fun pushSpamReportToCloud(
        phone: String,
        callerName: String,
        category: String,
        comment: String,
        reporterName: String
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Unlike a name suggestion, a report is sent once with no retry, and any 200 counts as
            // success whatever the body says.
            try {
                val payload = JSONObject().apply {
                    put("phone", phone)
                    put("caller_name", callerName)
                    put("category", category)
                    put("comment", comment)
                    put("reporter_name", reporterName)
                    put("timestamp", System.currentTimeMillis())
                }
                val builder = Request.Builder()
                    .url("$BASE_URL?action=report_spam")
                    .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                applySessionAuth(builder)
                client.newCall(builder.build()).execute().use { response ->
                    if (response.code != 200) {
                        SafeLog.w("HostingerSync", "pushSpamReportToCloud HTTP ${response.code}")
                        // A non-200 status becomes an IOException that carries only the code; a
                        // thrown exception is passed back as it is.
                        Result.failure(IOException("HTTP ${response.code}"))
                    } else {
                        Result.success(Unit)
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("HostingerSync", "pushSpamReportToCloud failed: ${e.javaClass.simpleName}")
                Result.failure(e)
            }
        }

    /** Withdraws the spam mark for [phone] in the shared directory. */
    suspend fun unmarkSpamInCloud(phone: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Follows the same single-attempt pattern as the spam report, with only the phone and
            // a timestamp in the body.
            try {
                val payload = JSONObject().apply {
                    put("phone", phone)
                    put("timestamp", System.currentTimeMillis())
                }
                val builder = Request.Builder()
                    .url("$BASE_URL?action=unmark_spam")
                    .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                applySessionAuth(builder)
                client.newCall(builder.build()).execute().use { response ->
                    if (response.code != 200) {
                        SafeLog.w("HostingerSync", "unmarkSpamInCloud HTTP ${response.code}")
                        Result.failure(IOException("HTTP ${response.code}"))
                    } else {
                        Result.success(Unit)
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("HostingerSync", "unmarkSpamInCloud failed: ${e.javaClass.simpleName}")
                Result.failure(e)
            }
        }

    suspend fun getCommentsFromCloud(phone: String): List<PhoneCommentEntity> =
        withContext(Dispatchers.IO) {
            // Delegates to fetchCommentsFromCloud; the nested withContext on the same dispatcher
            // adds no extra thread switch.
            fetchCommentsFromCloud(phone)
        }

    /** Reads the shared comments for [phone]; an empty list when none could be loaded. */
    suspend fun fetchCommentsFromCloud(phone: String): List<PhoneCommentEntity> =
        withContext(Dispatchers.IO) {
            try {
                // URL-encoding lets a leading '+' reach the server as %2B instead of being read as
                // a space.
                val builder = Request.Builder()
                    .url("$BASE_URL?action=get_comments&phone=${URLEncoder.encode(phone, "UTF-8")}")
                    .get()
                applySessionAuth(builder)
                client.newCall(builder.build()).execute().use { response ->
                    if (response.code != 200) return@withContext emptyList()
                    val text = response.body?.string()
                    // A non-200 status, an empty body, a missing comments array, malformed JSON or
                    // any exception all end in an empty list, so an empty result stands both for
                    // no comments and for a failed load.
                    if (text.isNullOrBlank()) return@withContext emptyList()
                    val comments = JSONObject(text).optJSONArray("comments") ?: return@withContext emptyList()
                    (0 until comments.length()).map { index ->
                        val item = comments.getJSONObject(index)
                        // Each entity takes the requested phone, not one from the server; missing
                        // fields come back as an empty string or 0 from optString and optLong.
                        PhoneCommentEntity(
                            phone = phone,
                            comment = item.optString("comment"),
                            authorName = item.optString("author_name"),
                            timestamp = item.optLong("timestamp")
                        )
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("HostingerSync", "fetchCommentsFromCloud failed: ${e.javaClass.simpleName}")
                emptyList()
            }
        }
}
