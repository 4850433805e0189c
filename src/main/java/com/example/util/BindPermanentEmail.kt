/*
 * Links an email to a phone number. It raises the shared loading flag, then validates the email
 * and sends a best-effort bind request to the cloud. Next it stores the email as locked in secure
 * preferences and mirrors it into user preferences and the current user. Every exit path ends in a
 * report helper on the main thread, which clears the loading flag and calls onResult.
 */
package com.example.util

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun bindPermanentEmail(phoneNumber: String, email: String, context: Context, onResult: (Boolean, String) -> Unit) {
    SessionAuthManager._authLoading.value = true
    try {
        // Keeps only digits and plus signs, so "+1 (555) 010-9999" becomes "+15550109999".
        val cleanPhone = phoneNumber.replace(Regex("[^0-9+]"), "")
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@") || !cleanEmail.contains(".")) {
            withContext(Dispatchers.Main) { reportInvalidEmail(onResult) }
            return
        }

        val deviceId = SessionAuthManager.deviceIdentity(context)
        try {
            val bindJson = JSONObject()
            bindJson.put("phone", cleanPhone)
            bindJson.put("email", cleanEmail)
            // The device id is sent under both key spellings.
            bindJson.put("deviceId", deviceId)
            bindJson.put("device_id", deviceId)
            AppConfig.executeBackendRequest(
                "${AppConfig.cloudApiUrl}?action=bind_permanent_email",
                "POST",
                mapOf(
                    "Content-Type" to "application/json; charset=utf-8",
                    "Accept" to "application/json"
                ),
                bindJson.toString()
            )
        } catch (ce: Exception) {
            // A failed cloud call is only logged, so the email is still saved locally.
            SafeLog.w("SessionAuthManager", "Cloud bind_permanent_email note: ${ce.message}")
        }

        // Save email in locked storage
        val sp = SessionAuthManager.getSecurePrefs(context)
        sp.edit()
            .putString("auth_email", cleanEmail)
            .putBoolean("auth_email_locked", true)
            .apply()

        // Sync immediately to local user preferences
        try {
            val prefsRepo = UserPreferencesRepository(context)
            prefsRepo.setUserProfileEmail(cleanEmail)
        } catch (re: Exception) {
            SafeLog.w("SessionAuthManager", "Something in this part did not work", re)
        }
        // The current user is updated only when one exists, because the safe call leaves null as
        // null.
        SessionAuthManager._currentUser.value = SessionAuthManager._currentUser.value?.copy(email = cleanEmail)

        withContext(Dispatchers.Main) { reportEmailBound(onResult, cleanPhone) }
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Failed to bind permanent email", e)
        // Failures outside the inner catches, such as secure preference errors, end here.
        withContext(Dispatchers.Main) { reportBindFailure(onResult, e) }
    }
}
