/*
 * Sends a password-reset request for an email address to the cloud backend and reports the outcome
 * on the main thread. The loading flag is set first. A normal result goes to
 * recoverPasswordResult and any thrown exception goes to recoverPasswordFailure, so
 * onResult is passed on along either path.
 */
package com.example.util

import com.example.util.SessionAuthManager._authLoading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun recoverPasswordWithCloud(emailInput: String, onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = true
    SafeLog.i("SessionAuthManager", "SIM authentication worker started")
    
    try {
        val email = emailInput.trim().lowercase()
        
        val bodyJson = JSONObject().apply {
            put("action", "auth_request_reset_password")
            put("email", email)
            put("name", email.substringBefore("@"))
        }
        
        val cloudUrl = AppConfig.getCloudApiUrl()
        val headers = mapOf(
            "Content-Type" to "application/json; charset=utf-8",
            "Accept" to "application/json"
        )
        
        val response = AppConfig.executeBackendRequest(
            url = cloudUrl,
            method = "POST",
            headers = headers,
            body = bodyJson.toString()
        )
        
        val responseBody = if (response.code in 200..299) {
            response.body
        } else {
            ""
        }
        
        val parsed = try { JSONObject(responseBody) } catch (e: Exception) { null }
        // A non-2xx reply leaves the body empty, which fails to parse, so success is false. A 2xx
        // reply whose text is not JSON falls back to success true.
        val success = parsed?.optBoolean("success", false) ?: (if (response.code in 200..299) true else false)
        val message = parsed?.optString("message", "If an account exists, recovery instructions have been sent.") ?: "If an account exists, recovery instructions have been sent."
        
        withContext(Dispatchers.Main) {
            recoverPasswordResult(success, onResult, email)
        }
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Cloud password recovery failed", e)
        withContext(Dispatchers.Main) {
            recoverPasswordFailure(onResult, e)
        }
    }
}

/**
 * Clears the loading flag, then reports to onResult whether the recovery email was sent, naming
 * cleanEmail on success.
 */
private fun recoverPasswordResult(isSuccess: Boolean, onResult: (Boolean, String) -> Unit, cleanEmail: String) {
    _authLoading.value = false
    if (isSuccess) {
        onResult(true, "Password recovery email sent to $cleanEmail from notifications@mail.example.")
    } else {
        onResult(false, "Failed to send reset email. Verify email address.")
    }
}

/**
 * Clears the loading flag, then reports failure with the exception's message or a connection-error
 * fallback.
 */
private fun recoverPasswordFailure(onResult: (Boolean, String) -> Unit, e: Exception) {
    _authLoading.value = false
    onResult(false, e.localizedMessage ?: "Connection error")
}
