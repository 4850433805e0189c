/*
 * Sends the user's cleaned name and email to the backend's profile-setup action, then on success
 * saves the updated session and mirrors the fields into local preferences. The shared
 * SessionAuthManager loading flag is raised first. Each failure path clears it on the main thread
 * before calling onResult. The success path hands the callback to reportProfileCompleted.
 */
package com.example.util

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Must run inside a coroutine, because it suspends to switch to Dispatchers.Main before any
 * callback.
 */
internal suspend fun completeUserProfileBlock(context: Context, current: SessionAuthManager.UserProfile, cleanName: String, cleanEmail: String, onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = true
    try {
        val deviceId = SessionAuthManager.deviceIdentity(context)
        val body = JSONObject().apply {
            put("uid", current.uid)
            put("phone", current.phoneNumber)
            put("name", cleanName)
            put("displayName", cleanName)
            put("email", cleanEmail)
            put("provider", current.loginProvider)
            put("deviceId", deviceId)
            // The same device id is sent under both deviceId and device_id.
            put("device_id", deviceId)
            put("source", "mobile_signup_completion")
        }
        val conn = AppConfig.executeBackendRequest(
            url = "${AppConfig.cloudApiUrl}?action=auth_setup_profile",
            method = "POST",
            headers = mapOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Accept" to "application/json",
                "Authorization" to "Bearer ${current.authToken}"
            ),
            body = body.toString()
        )
        val responseCode = conn.code
        val bodyText = conn.body
        var success = false
        var res = ""

        // A body that is not JSON falls back to the HTTP status code
        val json = try { JSONObject(bodyText) } catch (e: Exception) { null }
        // When the body parses as JSON, only its success field counts, so a 500 carrying
        // {"success":true} is still treated as success.
        if (json != null) {
            success = json.optBoolean("success", false)
            res = json.optString("error", "Failed to link email to mobile number")
        } else {
            // With a non-JSON body, any status from 200 to 299 counts as success, for example 204.
            success = responseCode in 200..299
            res = "Registration rejected"
        }

        if (success) {
            val updated = current.copy(
                displayName = cleanName,
                email = cleanEmail,
                isProfileComplete = true
            )
            SessionAuthManager.saveSession(context, updated)

            // Sync local preferences
            try {
                // A preference failure is only logged, so the saved session stands and success is
                // still reported.
                val prefsRepo = UserPreferencesRepository(context)
                prefsRepo.setUserProfileName(cleanName)
                prefsRepo.setUserProfileEmail(cleanEmail)
                prefsRepo.setUserProfilePhone(current.phoneNumber)
            } catch (ex: Exception) {
                SafeLog.w("SessionAuthManager", "Something in this part did not work", ex)
            }

            withContext(Dispatchers.Main) {
                reportProfileCompleted(onResult)
            }
        } else {
            // The json value is null here when a non-JSON body came with a non-2xx status.
            SessionAuthManager.captureDeviceConflict(json, "This phone is already linked to another WhoCaller profile.")
            withContext(Dispatchers.Main) {
                SessionAuthManager._authLoading.value = false
                // An empty error field falls back to the default message.
                onResult(false, res.ifEmpty { "Failed to link email to mobile number" })
            }
        }
    } catch (e: Exception) {
        // Any exception, including a failed request, ends in onResult(false) with its message or a
        // fallback.
        SafeLog.e("SessionAuthManager", "Profile completion error", e)
        withContext(Dispatchers.Main) {
            SessionAuthManager._authLoading.value = false
            onResult(false, e.localizedMessage ?: "Failed to save profile")
        }
    }
}
