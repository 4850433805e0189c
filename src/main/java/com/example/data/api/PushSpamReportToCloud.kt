/*
 * Posts a spam report as JSON to the backend's report_spam action. Unlike the comment push, it
 * neither renews the session nor applies session auth. Only HTTP 200 counts as success. Other
 * codes and any exception become failures, and only the exception's class name is logged.
 */
package com.example.data.api

import com.example.util.SafeLog
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Notifies the Hostinger backend when the user reports a caller as spam.
 */
internal suspend fun pushSpamReportToCloud(
    phone: String,
    callerName: String?,
    category: String,
    comment: String,
    reporterName: String
): Result<Unit> = try {
    val body = JSONObject().apply {
        put("phone", phone.replace(Regex("[^\\d+]"), ""))
        // A null caller name is replaced by a fixed label, so the field is never null.
        put("callerName", callerName ?: "Unknown Spammer")
        put("category", category)
        put("comment", comment)
        put("reporterName", reporterName)
        put("timestamp", System.currentTimeMillis())
    }.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)

    val request = Request.Builder()
        .url("${HostingerSyncService.BASE_URL}?action=report_spam")
        .post(body)
        .build()

    // use closes the response on both paths.
    HostingerSyncService.client.newCall(request).execute().use { response ->
        if (response.code == 200) Result.success(Unit)
        else {
            SafeLog.w("HostingerSync", "pushSpamReportToCloud HTTP ${response.code}")
            Result.failure(Exception("HTTP ${response.code}"))
        }
    }
} catch (e: Exception) {
    SafeLog.e("HostingerSync", "pushSpamReportToCloud exception: ${e::class.java.simpleName}")
    Result.failure(e)
}
