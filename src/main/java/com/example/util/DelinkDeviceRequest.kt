/*
 * Asks the cloud API to release a device held by a conflicting session, then reports success and a
 * message to the callback on the main thread. The message stays a generic fallback unless the
 * server returns an error text. A confirmed release clears the shared device-conflict state.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun delinkDeviceRequest(conflict: SessionAuthManager.DeviceConflict, context: Context, claimingPhone: String, claimingEmail: String, onResult: (Boolean, String) -> Unit) {
    // A blank deviceId on the conflict falls back to this device's own identity.
    val deviceId = conflict.deviceId.ifBlank { SessionAuthManager.deviceIdentity(context) }
    var success = false
    var message = "We could not release this phone just now. Please try again in a moment."
    try {
        val url = AppConfig.cloudApiUrl + "?action=delink_device"
        val json = JSONObject().apply {
            put("deviceId", deviceId)
            put("releaseToken", conflict.releaseToken)
            if (claimingPhone.isNotBlank()) put("phone", claimingPhone)
            if (claimingEmail.isNotBlank()) put("email", claimingEmail)
        }
        val headers = mapOf("Content-Type" to "application/json; charset=utf-8", "Accept" to "application/json")
        val (httpCode, resBody) = SessionAuthManager.askTheMaster(url, "POST", headers, json.toString(), timeoutMs = 8_000)
        // An unparsable response body becomes null, which forces the result to be a failure.
        val reply = try { JSONObject(resBody) } catch (_: Exception) { null }
        // Success needs both a 2xx code and a true "success" field, so a 200 with
        // {"success":false} still fails.
        success = httpCode in 200..299 && (reply?.optBoolean("success", false) == true)
        if (!success) {
            // optString keeps the fallback message when the response has no "error" field.
            message = reply?.optString("error", message) ?: message
        } else {
            SessionAuthManager._deviceConflict.value = null
        }
    } catch (e: Exception) {
        // Any exception leaves success false and the fallback message in place.
        SafeLog.w("SessionAuthManager", "Could not release the phone: ${e.message}")
    }
    withContext(Dispatchers.Main) { onResult(success, message) }
}
