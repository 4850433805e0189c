/*
 * Performs a password login against the backend and, on success, stores the returned user as the
 * active session. A single run call trims the credentials, builds a JSON body with the identifier,
 * password and device identity, posts it, and parses the reply. A successful reply with an
 * accepted token produces a UserProfile that is saved, followed by a cloud restore check and a
 * copy of the identity strings into the sensitive preferences. Every outcome clears
 * SessionAuthManager's shared loading flag and then calls onResult on the main dispatcher.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class SessionAuthManagerLoginTask(
    private val identifier: String,
    private val password: String,
    private val context: Context,
    private val onResult: (success: Boolean, message: String) -> Unit
) {
    /**
     * Sets the shared loading flag before any work; each branch below resets it to false right
     * before reporting, so the flag stays true for the whole request.
     */
    suspend fun run() {
        SessionAuthManager._authLoading.value = true
        try {
                // Both values are trimmed before use, so surrounding spaces never reach the server
                // or the stored profile.
                val sanitizedId = identifier.trim()
                val sanitizedPass = password.trim()

                // 1. Get device identity
                val deviceId = SessionAuthManager.deviceIdentity(context)

                // 2. Build JSON payload for server verification
                val jsonObj = JSONObject().apply {
                    put("identifier", sanitizedId)
                    // A value containing "@" fills email and leaves phone empty, and anything else
                    // does the reverse; for example, "5551234" gives email "" and phone "5551234".
                    put("email", if (sanitizedId.contains("@")) sanitizedId else "")
                    put("phone", if (!sanitizedId.contains("@")) sanitizedId else "")
                    put("password", sanitizedPass)
                    put("deviceId", deviceId)
                    // The same device id is sent under both key spellings.
                    put("device_id", deviceId)
                    put("deviceSecret", DeviceSecretManager.deviceSecret(context))
                }

                // 3. Send backend request via POST
                val url = AppConfig.cloudApiUrl + "?action=supabase_login"
                val headers = mapOf(
                    "Content-Type" to "application/json; charset=utf-8",
                    "Accept" to "application/json"
                )

                val response = AppConfig.executeBackendRequest(url, "POST", headers, jsonObj.toString())
                val statusCode = response.code
                val bodyStr = response.body

                // A body that is not valid JSON yields null, which the check below treats as
                // failure instead of throwing.
                val jsonResp = runCatching { JSONObject(bodyStr) }.getOrNull()
                val isSuccess = jsonResp?.optBoolean("success", false) == true

                if (isSuccess && jsonResp != null) {
                    val userObj = jsonResp.optJSONObject("user")
                    // Each field falls back when the user object or its key is absent; the uid
                    // fallback is built from the trimmed identifier's hashCode.
                    val backendUid = userObj?.optString("uid", "user_${sanitizedId.hashCode()}") ?: "user_${sanitizedId.hashCode()}"
                    val userName = userObj?.optString("name", "WhoCaller User") ?: "WhoCaller User"
                    val phoneFromCloud = userObj?.optString("phone", if (!sanitizedId.contains("@")) sanitizedId else "") ?: ""
                    val emailFromCloud = userObj?.optString("email", if (sanitizedId.contains("@")) sanitizedId else "") ?: ""
                    val token = jsonResp.optString("token", "").trim()

                    // A success flag alone is not enough: the session is stored only if the
                    // trimmed token passes isCurrentServerSession.
                    if (SessionAuthManager.isCurrentServerSession(token)) {
                        val profile = SessionAuthManager.UserProfile(
                            uid = backendUid,
                            phone = phoneFromCloud,
                            name = userName,
                            email = emailFromCloud,
                            isSignedIn = true,
                            token = token,
                            provider = "SUPABASE_EMAIL",
                        )
                        // Save active user session
                        SessionAuthManager.saveSession(context, profile)

                        // Called only after the new session has been saved.
                        SessionAuthManager.triggerCloudRestoreIfEmpty(context)

                        // Store identity strings in the sensitive preferences vault
                        val vaultPrefs = SecurePreferencesVault.getSensitivePrefs(context)
                        vaultPrefs.edit()
                            .putString("user_profile_phone", phoneFromCloud)
                            .putString("user_profile_name", userName)
                            .putString("user_profile_email", emailFromCloud)
                            .putBoolean("user_email_locked", true)
                            .apply()

                        // The flag reset and the callback run on the main dispatcher, never on the
                        // caller's context.
                        withContext(Dispatchers.Main) {
                            SessionAuthManager._authLoading.value = false
                            onResult(true, "✅ Welcome back, $userName!")
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            SessionAuthManager._authLoading.value = false
                            onResult(false, "Login server did not return a valid session token.")
                        }
                    }
                } else {
                    // The HTTP status appears only when the body did not parse; a parsed reply
                    // without an "error" key gets the generic credentials message. For example, a
                    // 500 response with an HTML body gives "Login failed (HTTP 500)".
                    val errorMsg = jsonResp?.optString("error", "Login failed. Please check your credentials.")
                        ?: "Login failed (HTTP $statusCode)"
                    // Invoked on every failed reply, including when jsonResp is null.
                    SessionAuthManager.captureDeviceConflict(jsonResp, "This phone is already linked to another WhoCaller profile.")
                    withContext(Dispatchers.Main) {
                        SessionAuthManager._authLoading.value = false
                        onResult(false, errorMsg)
                    }
                }
            } catch (e: Exception) {
                SafeLog.e("SessionAuthManager", "Login error", e)
                // Any exception from the request or storage steps ends here with a failure
                // callback, carrying the exception text or a network fallback message.
                withContext(Dispatchers.Main) {
                    SessionAuthManager._authLoading.value = false
                    onResult(false, e.localizedMessage ?: "Network error. Please try again.")
                }
            }
    }
}
