/*
 * Sends a trimmed text query to the sync backend's lookup_osint action on the IO dispatcher, and
 * returns the server's osint object only when the reply's success flag is true. A missing body,
 * unparseable JSON, a false or absent success flag, an absent osint key and any thrown exception
 * all give null, so callers cannot tell these apart.
 */
package com.example.data.api

import com.example.data.api.HostingerSyncService.BASE_URL
import com.example.data.api.HostingerSyncService.JSON_MEDIA_TYPE
import com.example.data.api.HostingerSyncService.client
import com.example.util.SafeLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Calls action=lookup_osint. Returns the `osint` JSON object, or null.
 */
internal suspend fun lookupOsint(query: String): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply { put("query", query.trim()) }
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$BASE_URL?action=lookup_osint")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: return@use null
            val reply = runCatching {
                JSONObject(raw)
            }.getOrNull() ?: return@use null
            if (reply.optBoolean("success", false)) reply.optJSONObject("osint") else null
        }
    } catch (e: Exception) {
        // Only the exception's class name is logged, not its message.
        SafeLog.e("HostingerSync", "lookupOsint exception: ${e.javaClass.simpleName}")
        null
    }
}
