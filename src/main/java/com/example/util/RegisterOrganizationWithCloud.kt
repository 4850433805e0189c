/*
 * Registers an organization with the cloud backend, using the form fields plus owner details taken
 * from the signed-in user. On success it stores an updated copy of that user as the session. The
 * loading flag is set on entry and cleared on the main thread just before the callback, on both
 * the normal path and the exception path.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun registerOrganizationWithCloud(companyName: String, businessType: String, industry: String, address: String, website: String, taxId: String, employeeCount: String, context: Context, onResult: (Boolean, String, String) -> Unit) {
    SessionAuthManager._authLoading.value = true
    try {
        // A null user still sends the request, with an empty phone and email and the default owner
        // name.
        val user = SessionAuthManager._currentUser.value
        // Stored settings are consulted only when the profile has a blank (not missing) value
        val ownerPhone = user?.phoneNumber?.let { phone ->
            if (phone.isBlank()) {
                context.getSharedPreferences("whocaller_local_settings", Context.MODE_PRIVATE)
                    .getString("user_profile_phone", "")
            } else {
                phone
            }
        } ?: ""
        // A missing display name falls back to the literal default. A blank one reads the stored
        // name, which defaults to the same value.
        val ownerName = user?.displayName?.let { name ->
            if (name.isBlank()) {
                context.getSharedPreferences("whocaller_local_settings", Context.MODE_PRIVATE)
                    .getString("user_profile_name", "Enterprise Admin")
            } else {
                name
            }
        } ?: "Enterprise Admin"
        val ownerEmail = user?.email ?: ""

        val body = JSONObject().apply {
            put("action", "register_organization")
            put("companyName", companyName.trim())
            put("ownerPhone", ownerPhone.trim())
            put("ownerName", ownerName.trim())
            put("ownerEmail", ownerEmail.trim())
            put("businessType", businessType.trim())
            put("industry", industry.trim())
            put("employeeCount", employeeCount.trim())
            put("address", address.trim())
            put("website", website.trim())
            put("taxId", taxId.trim())
        }

        val response = AppConfig.executeBackendRequest(
            url = AppConfig.getCloudApiUrl(),
            method = "POST",
            headers = mapOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Accept" to "application/json"
            ),
            body = body.toString()
        )

        val bodyText = response.body
        // The HTTP status is never checked, so success comes only from the JSON field. An empty
        // body gives success false with the message "Registration failed", while non-JSON text
        // throws into the catch block.
        val json = if (bodyText.isNotBlank()) JSONObject(bodyText) else JSONObject()
        val success = json.optBoolean("success", false)
        // An absent orgCode becomes an empty string, the same value the exception path passes.
        val newOrgCode = json.optString("orgCode", "")
        val message = json.optString("message", if (success) "Company registered successfully" else "Registration failed")

        // The copy keeps every other field of the current user and overwrites only the
        // organization fields, using the trimmed form values.
        if (success && user != null) {
            val updatedUser = user.copy(
                companyName = companyName.trim(),
                orgCode = newOrgCode,
                isOrganization = true,
                businessType = businessType.trim(),
                industry = industry.trim(),
                address = address.trim(),
                website = website.trim(),
                taxId = taxId.trim(),
                employeeCount = employeeCount.trim()
            )
            SessionAuthManager.saveSession(context, updatedUser)
        }

        withContext(Dispatchers.Main) {
            SessionAuthManager._authLoading.value = false
            onResult(success, message!!, newOrgCode!!)
        }
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "Failed to register organization", e)
        withContext(Dispatchers.Main) {
            SessionAuthManager._authLoading.value = false
            // Exceptions from the request, from JSON parsing or from saving the session all end
            // here and are reported with an empty org code.
            onResult(false, e.localizedMessage ?: "Network error during company registration", "")
        }
    }
}
