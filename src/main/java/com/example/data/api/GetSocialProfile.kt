/*
 * Looks up a social profile by handle with a GET to the get_social_profile action. It returns the
 * parsed JSON unchanged, or null when the body is missing, cannot be parsed, or the call throws.
 */
package com.example.data.api

import com.example.util.SafeLog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun HostingerSyncService.getSocialProfile(handle: String, phone: String): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val encodedHandle = URLEncoder.encode(handle, "UTF-8")
        // The phone parameter is added only when phone contains non-whitespace characters, so ""
        // or "  " sends the handle alone.
        val request = if (phone.isNotBlank()) {
            val encodedPhone = URLEncoder.encode(phone, "UTF-8")
            Request.Builder()
                .url("$BASE_URL?action=get_social_profile&handle=$encodedHandle&phone=$encodedPhone")
                .get().build()
        } else {
            Request.Builder()
                .url("$BASE_URL?action=get_social_profile&handle=$encodedHandle")
                .get().build()
        }
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: return@withContext null
            // A body that is not valid JSON becomes null here rather than reaching the outer
            // catch.
            runCatching { JSONObject(body) }.getOrNull()
        }
    } catch (e: Exception) {
        SafeLog.e("HostingerSync", "getSocialProfile exception: ${e.javaClass.simpleName}")
        null
    }
}
