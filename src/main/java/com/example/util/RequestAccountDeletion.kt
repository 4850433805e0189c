/*
 * Posts the email and phone as JSON to the account-deletion action and reads success and message
 * from the reply. On success it logs the user out locally, and it always hands the outcome to
 * onResult on the main thread; any thrown exception becomes a failed result carrying the
 * exception's message.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Runs the deletion request and returns the outcome to onResult on the main thread.
suspend fun requestAccountDeletion(
    token: String,
    email: String,
    phone: String,
    context: Context,
    onResult: (success: Boolean, message: String) -> Unit,
) {
    try {
        val payload = JSONObject().apply {
            put("email", email)
            put("phone", phone)
        }
        val headers = mutableMapOf<String, String>().apply {
            put("Content-Type", "application/json; charset=UTF-8")
            // A blank token sends the request without an Authorization header.
            if (token.isNotBlank()) {
                put("Authorization", "Bearer $token")
            }
        }
        val targetUrl = "${AppConfig.cloudApiUrl}?action=auth_request_account_deletion"
        val result = AppConfig.executeBackendRequest(
            url = targetUrl,
            method = "POST",
            headers = headers,
            body = payload.toString()
        )
        // On a non-200 reply a blank body becomes "{}", so success reads false and the fixed
        // default message is used.
        val bodyString = if (result.code == 200) result.body else result.body.ifBlank { "{}" }
        val json = JSONObject(bodyString)
        val success = json.optBoolean("success", false)
        // The message comes from the message key, then from the error key, and only then from a
        // fixed text that matches the success flag.
        val message = json.optString(
            "message",
            json.optString(
                "error",
                if (success) "Account deletion scheduled. Grace notice dispatched."
                else "Account deletion request failed."
            )
        )
        
        withContext(Dispatchers.Main) {
            if (success) {
                // Logout happens only on success, and it runs before onResult is called.
                SessionAuthManager.logout(context)
            }
            onResult(success, message)
        }
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Failed to submit account deletion request", e)
        withContext(Dispatchers.Main) {
            onResult(false, e.localizedMessage ?: "Network error submitting deletion request.")
        }
    }
}
