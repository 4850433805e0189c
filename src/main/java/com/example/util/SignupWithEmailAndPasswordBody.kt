/*
 * Registers a user through the backend signup action and, on success, stores the session on the
 * device. The inputs are cleaned and posted as JSON, and the response's success flag picks the
 * path. A non-blank token leads to saving a profile, triggering cloud restore and writing the
 * profile fields to sensitive preferences. A success without a token still reports success, but
 * asks the user to verify their email. Every path clears _authLoading and calls onResult on the
 * main dispatcher.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun SessionAuthManager.signupWithEmailAndPassword(
    name: String,
    phone: String,
    email: String,
    password: String,
    context: Context,
    onResult: (Boolean, String) -> Unit
) {
    // Set before any work so observers see loading; each exit path below resets it on Main.
    _authLoading.value = true
    try {
        val cleanName = name.trim()
        val cleanPhone = PhoneNumberNormalizer.normalize(phone)
        val cleanEmail = email.trim().lowercase()
        val cleanPassword = password.trim()

        val setup = deviceIdentity(context)
        // Phone and device id go under two key spellings each, so the value is present whichever
        // name the backend reads.
        val argsJson = JSONObject().apply {
            put("name", cleanName)
            put("phone", cleanPhone)
            put("phoneNumber", cleanPhone)
            put("email", cleanEmail)
            put("password", cleanPassword)
            put("deviceId", setup)
            put("device_id", setup)
        }
        val signResponse = AppConfig.executeBackendRequest(
            "${AppConfig.cloudApiUrl}?action=supabase_signup",
            "POST",
            mapOf("Content-Type" to "application/json; charset=utf-8", "Accept" to "application/json"),
            argsJson.toString()
        )
        val code = signResponse.code
        val resultText = signResponse.body
        
        // A body that is not JSON gives null instead of throwing, which routes to the failure
        // branch where the message carries the HTTP code.
        val result = try { JSONObject(resultText) } catch (e: Exception) { null }
        val isSuccess = result?.optBoolean("success", false) ?: false
        
        if (isSuccess && result != null) {
            val userObj = result.optJSONObject("user")
            // When the user object or its uid is absent, the uid falls back to "user_" followed by
            // cleanEmail.hashCode().
            val uid = userObj?.optString("uid", "user_${cleanEmail.hashCode()}") ?: "user_${cleanEmail.hashCode()}"
            val token = result.optString("token", "").trim()
            
            // A blank or missing token means no session is opened; onResult still gets true, with
            // a verification prompt.
            if (token.isNotBlank()) {
                val profile = SessionAuthManager.UserProfile(
                    uid,
                    cleanPhone,
                    cleanName,
                    cleanEmail,
                    "",
                    "",
                    "",
                    true,
                    token,
                    "SUPABASE_EMAIL"
                )
                saveSession(context, profile)
                triggerCloudRestoreIfEmpty(context)
                
                val creds = SecurePreferencesVault.getSensitivePrefs(context)
                creds.edit()
                    .putString("user_profile_phone", cleanPhone)
                    .putString("user_profile_name", cleanName)
                    .putString("user_profile_email", cleanEmail)
                    .putBoolean("user_email_locked", true)
                    .apply()
                    
                withContext(Dispatchers.Main) {
                    _authLoading.value = false
                    onResult(true, "Registration successful. Welcome!")
                }
            } else {
                withContext(Dispatchers.Main) {
                    _authLoading.value = false
                    onResult(true, "Registration successful. Please verify your email to log in.")
                }
            }
        } else {
            // A parsed body gives the backend's error text or a default; an unparseable one gives
            // a message with the HTTP status.
            val backendError = result?.optString("error", "Sign up failed. Please check your details.") ?: "Sign up failed (HTTP $code)"
            captureDeviceConflict(result, "This phone is already linked to another WhoCaller profile.")
            withContext(Dispatchers.Main) {
                _authLoading.value = false
                onResult(false, backendError)
            }
        }
    } catch (e: Exception) {
        // Catches failures from the request, parsing or storage, and reports the exception's
        // message or a generic network text.
        SafeLog.e("SessionAuthManager", "Signup error", e)
        withContext(Dispatchers.Main) {
            _authLoading.value = false
            onResult(false, e.localizedMessage ?: "Network error. Please try again.")
        }
    }
}
