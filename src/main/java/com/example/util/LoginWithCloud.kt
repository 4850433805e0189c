/*
 * Signs in with email and password against the backend token endpoint, builds a profile from the
 * returned user object, saves it and triggers a cloud restore. _authLoading is raised at the start
 * and cleared on the main thread in each of the three exit paths: success, non-2xx response and
 * exception. Results reach the caller only through onResult.
 */
package com.example.util

import android.content.Context
import com.example.util.SessionAuthManager.UserProfile
import com.example.util.SessionAuthManager._authLoading
import com.example.util.SessionAuthManager.saveSession
import com.example.util.SessionAuthManager.triggerCloudRestoreIfEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Authenticates with the cloud email/password backend and persists the session. */
internal suspend fun loginWithCloud(
    emailInput: String,
    context: Context,
    passwordInput: String,
    onResult: (Boolean, String) -> Unit
) {
    // Every exit path below clears this flag, so any new exit branch must clear it as well.
    _authLoading.value = true
    try {
        val bodyJson = JSONObject().apply {
            // Only the email is trimmed; the password is sent exactly as typed.
            put("email", emailInput.trim())
            put("password", passwordInput)
        }

        val response = AppConfig.executeBackendRequest(
            url = "https://api.app-backend.example/auth/v1/token?grant_type=password",
            method = "POST",
            headers = mapOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Accept" to "application/json",
                "apikey" to AppConfig.CLOUD_AUTH_KEY
            ),
            body = bodyJson.toString(),
            retryOnFailure = false
        )

        val code = response.code
        // Any 2xx status counts as success; every other code goes to the error branch.
        if (code in 200..299) {
            val jsonRes = JSONObject(response.body)
            // Missing keys default to empty strings, so a profile can be saved with an empty uid
            // or token.
            val accessToken = jsonRes.optString("access_token", "")
            val userObj = jsonRes.optJSONObject("user")
            val uid = userObj?.optString("id", "") ?: ""
            // Falls back to the trimmed input when the user object or its email key is absent.
            val resolvedEmail = userObj?.optString("email", emailInput.trim()) ?: emailInput.trim()
            val metadata = userObj?.optJSONObject("user_metadata")
            val displayName = metadata?.optString("display_name", "")?.ifBlank { resolvedEmail.substringBefore("@") } ?: resolvedEmail.substringBefore("@")
            val phone = metadata?.optString("phone", "") ?: ""

            val profile = UserProfile(
                uid = uid,
                phoneNumber = phone,
                displayName = displayName,
                email = resolvedEmail,
                isProfileComplete = true,
                loginProvider = "CLOUD",
                authToken = accessToken
            )

            saveSession(context, profile)
            triggerCloudRestoreIfEmpty(context)

            withContext(Dispatchers.Main) {
                _authLoading.value = false
                onResult(true, "Signed in as $displayName")
            }
        } else {
            val body = response.body
            // Uses the server's "msg" when the body is JSON, "Invalid credentials" when that JSON
            // lacks "msg", and "Login failed (401)" for a 401 with a blank or non-JSON body.
            val errMsg = if (!body.isNullOrBlank()) {
                try {
                    JSONObject(body).optString("msg", "Invalid credentials")
                } catch (e: Exception) {
                    "Login failed ($code)"
                }
            } else {
                "Login failed ($code)"
            }
            withContext(Dispatchers.Main) {
                _authLoading.value = false
                onResult(false, errMsg!!)
            }
        }
    } catch (e: Exception) {
        // Request errors and parse errors, including a malformed success body, land here; the
        // message falls back to "Connection error".
        SafeLog.e("SessionAuthManager", "Cloud login failed", e)
        withContext(Dispatchers.Main) {
            _authLoading.value = false
            onResult(false, e.localizedMessage ?: "Connection error")
        }
    }
}
