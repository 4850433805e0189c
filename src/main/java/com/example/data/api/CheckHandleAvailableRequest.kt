/*
 * Checks whether a username handle is free and returns the server's availability flag and message.
 * It normalizes the handle and rejects short ones locally with no network call. Otherwise it sends
 * the handle, phone, email and hardware device ID as URL-encoded query parameters in a GET on the
 * shared client, then reads the JSON reply. Any thrown exception becomes a failed Result.
 */
package com.example.data.api

import android.content.Context
import com.example.util.LicenseSecurityManager
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal class CheckHandleAvailableRequest(private val handle: String, private val context: Context, private val phone: String, private val email: String) {
    /**
     * Asks the server whether the handle is free; the result pairs availability with a message.
     */
    suspend fun execute(): Result<Pair<Boolean, String>> {
        return try {
            // Trimming, dropping one leading @ and lowercasing run before the length check, so "
            // @Ab " becomes "ab" and is rejected as too short.
            val cleanHandle = handle.trim().removePrefix("@").lowercase()
            // A short handle is a successful Result carrying false, not a failure, so callers show
            // the message instead of an error.
            if (cleanHandle.length < 3) return Result.success(Pair(false, "Username must be at least 3 characters."))
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            
            // Each value is URL-encoded as UTF-8 so characters such as & or + in an email cannot
            // split or alter the query string.
            val url = "${HostingerSyncService.BASE_URL}?action=check_handle_available&handle=${URLEncoder.encode(cleanHandle, "UTF-8")}&phone=${URLEncoder.encode(phone, "UTF-8")}&email=${URLEncoder.encode(email, "UTF-8")}&deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            
            HostingerSyncService.client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                // An empty or non-JSON body makes JSONObject throw, which the catch turns into
                // Result.failure.
                val json = JSONObject(body)
                val avail = json.optBoolean("available", false)
                // A server message wins; otherwise the fallback text follows the flag, and a
                // missing "available" field counts as taken.
                val msg = json.optString("message", if (avail) "Username is available!" else "Username is already taken.")
                Result.success(Pair(avail, msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
