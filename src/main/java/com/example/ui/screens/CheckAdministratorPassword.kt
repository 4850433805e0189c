/*
 * Asks the backend whether a password is the administrator's, for the admin portal. The backend
 * answers for the signed-in session whether it is authenticated and the role the password gives;
 * AdminPortalAccess decides from those two whether the administrator is confirmed.
 */
package com.example.ui.screens

import com.example.util.AdminPortalAccess
import com.example.util.AppConfig
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks [password] with the backend (`verify_admin_password`). Returns whether the administrator
 * is confirmed and, when not, the line to show.
 */
internal suspend fun checkAdministratorPassword(password: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
    try {
        val token = AppConfig.currentCloudSessionToken()
        val headers = mutableMapOf("Content-Type" to "application/json; charset=utf-8", "Accept" to "application/json")
        if (token.isNotBlank()) headers["Authorization"] = "Bearer $token"
        val body = JSONObject().put("password", password).toString()
        val answer = AppConfig.executeBackendRequest(AppConfig.cloudApiUrl + "?action=verify_admin_password", "POST", headers, body)
        val json = runCatching { JSONObject(answer.body) }.getOrNull()
        val confirmed = AdminPortalAccess.administratorConfirmedByService(
            authenticated = answer.code in 200..299 && json?.optBoolean("authenticated", false) == true,
            role = json?.optString("role", "").orEmpty(),
        )
        confirmed to if (confirmed) null else json?.optString("message", "")?.takeIf { it.isNotBlank() } ?: "The administrator password was not accepted."
    } catch (e: Exception) {
        SafeLog.w("MasterAdminPortal", "The administrator password could not be checked: ${e.message}")
        false to "The administrator password could not be checked just now. Please try again."
    }
}
