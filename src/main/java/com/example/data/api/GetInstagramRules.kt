/*
 * Fetches the rule set for one device with a GET to the get_instagram_rules action, with the
 * device id URL-encoded into the query. It returns the parsed JSON object unchanged, or null on
 * failure.
 */
package com.example.data.api

import com.example.util.SafeLog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun HostingerSyncService.getInstagramRules(deviceId: String): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$BASE_URL?action=get_instagram_rules&deviceId=${URLEncoder.encode(deviceId, "UTF-8")}")
            .get().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: return@withContext null
            // A body that is not valid JSON yields null instead of throwing.
            runCatching { JSONObject(body) }.getOrNull()
        }
    } catch (e: Exception) {
        // Only the exception's class name is logged, not its message.
        SafeLog.e("HostingerSync", "getInstagramRules exception: ${e.javaClass.simpleName}")
        null
    }
}
