/*
 * Sends the phone, device id, device secret and phone source as JSON to the device-session-grant
 * action and turns the reply into a DeviceSessionGrant. Only a 2xx status whose body parses and
 * has success true is read through readTheGrant. Any other reply, or any exception, yields the
 * default grant carrying just a message. The result is delivered on the main thread after any
 * device conflict is recorded.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Asks the backend for a device-bound session grant and passes the answer to onResult.
suspend fun requestDeviceSessionGrant(
    context: Context,
    phoneNumber: String,
    phoneSource: String,
    onResult: (SessionAuthManager.DeviceSessionGrant) -> Unit
) {
    var grant = SessionAuthManager.DeviceSessionGrant()
    // It is held outside the try so that conflict capture can use the parsed body. It stays null
    // if parsing fails or if an exception occurs before parsing.
    var keptBody: JSONObject? = null
    try {
        val deviceId = SessionAuthManager.deviceIdentity(context)
        val askSlip = JSONObject().apply {
            put("phone", phoneNumber)
            put("deviceId", deviceId)
            // The same id is sent under both the camel-case and snake-case keys.
            put("device_id", deviceId)
            put("deviceSecret", DeviceSecretManager.deviceSecret(context))
            put("phoneSource", phoneSource)
        }
        val trailMark = AppConfig.cloudApiUrl + "?action=device_session_grant"
        val lookSmart = mapOf(
            "Content-Type" to "application/json; charset=utf-8",
            "Accept" to "application/json"
        )
        val noteWords = SessionAuthManager.askTheMaster(trailMark, "POST", lookSmart, askSlip.toString())
        val noteCode = noteWords.first
        val bodyWords = noteWords.second
        // An unparseable body becomes null instead of throwing, which sends the reply to the else
        // branch.
        val slipped = try { JSONObject(bodyWords) } catch (ex: Exception) { null }
        keptBody = slipped
        // For example, status 200 with {"success":false,"error":"Busy"} takes the else branch and
        // yields a grant whose message is Busy.
        grant = if (noteCode in 200..299 && slipped != null && slipped.optBoolean("success", false)) {
            // Successful reply: build the grant from the response body.
            SessionAuthManager.readTheGrant(slipped)
        } else {
            // A null body, or a missing or blank error, falls back to the fixed reach-failure
            // text.
            val telling = slipped?.optString("error", "") ?: "We could not reach Linkvale. Please try again."
            grant.copy(message = telling.ifBlank { "We could not reach Linkvale. Please try again." })
        }
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Failed to ask for a device session grant", e)
        grant = grant.copy(message = e.localizedMessage ?: "We could not reach Linkvale. Please try again.")
    }
    withContext(Dispatchers.Main) {
        // A grant without a verification token but with a message signals a device conflict.
        if (grant.verificationToken.isBlank() && grant.message.isNotBlank()) {
            // keptBody may be null here when the exception path was taken.
            SessionAuthManager.captureDeviceConflict(keptBody, grant.message)
        }
        onResult(grant)
    }
}
