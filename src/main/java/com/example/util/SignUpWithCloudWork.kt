/*
 * Registers a new account with the cloud auth endpoint and keeps the shared auth-loading flag
 * raised while the request runs. A JSON body of email, password and optional profile data is
 * posted. On a 2xx reply, the returned user and token become a CLOUD profile, which is stored
 * through saveSession. Otherwise the server's message or the status code is reported. Every path
 * clears the loading flag on the main dispatcher before calling onResult.
 */
package com.example.util

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun signUpWithCloudWork(
    emailInput: String,
    displayNameInput: String,
    phoneInput: String,
    context: Context,
    passwordInput: String,
    onResult: (Boolean, String) -> Unit
) {
            SessionAuthManager._authLoading.value = true

            try {
                val dataObj = JSONObject()
                // Blank phone or name fields are left out of the metadata object rather than sent
                // as empty strings.
                if (phoneInput.isNotBlank()) {
                    dataObj.put("phone", phoneInput.trim())
                }
                if (displayNameInput.isNotBlank()) {
                    dataObj.put("display_name", displayNameInput.trim())
                }

                val payload = JSONObject().apply {
                    put("email", emailInput.trim())
                    // The password is sent untrimmed, unlike the email and the profile fields.
                    put("password", passwordInput)
                    put("data", dataObj)
                }.toString()

                val outcome = AppConfig.executeBackendRequest(
                    url = "https://api.service.example/auth/v1/signup",
                    method = "POST",
                    headers = mapOf(
                        "Content-Type" to "application/json; charset=utf-8",
                        "Accept" to "application/json",
                        "apikey" to AppConfig.CLOUD_AUTH_KEY
                    ),
                    body = payload
                )

                if (outcome.code in 200..299) {
                    val parsed = JSONObject(outcome.body)
                    // Missing fields fall back to empty strings or to the typed email, so a reply
                    // without a user object still yields a profile.
                    val extToken = parsed.optString("access_token", "")
                    val userObj = parsed.optJSONObject("user")
                    val extId = userObj?.optString("id", "") ?: ""
                    val extEmail = userObj?.optString("email", emailInput.trim()) ?: emailInput.trim()
                    val resolvedName = displayNameInput.ifBlank { extEmail.substringBefore("@") }

                        val newUserProfile =
                            SessionAuthManager.UserProfile(
                                uid = extId,
                                phoneNumber = phoneInput,
                                displayName = resolvedName,
                                email = extEmail,
                                isVerified = true,
                                authToken = extToken,
                                loginProvider = "CLOUD"
                            )

                    // The session is saved before the callback, so it already exists when success
                    // is reported.
                    SessionAuthManager.saveSession(context, newUserProfile)
                    withContext(Dispatchers.Main) {
                        SessionAuthManager._authLoading.value = false
                        onResult(true, "Account created as $resolvedName")
                    }
                } else {
                    val responseText = outcome.body
                    // A body that is not JSON falls back to the status code, for example
                    // "Registration failed (422)".
                    val msg = if (!responseText.isNullOrBlank()) {
                        try {
                            JSONObject(responseText).optString("msg", "Registration failed")
                        } catch (e: Exception) {
                            "Registration failed (${outcome.code})"
                        }
                    } else {
                        "Registration failed (${outcome.code})"
                    }
                    withContext(Dispatchers.Main) {
                        SessionAuthManager._authLoading.value = false
                        onResult(false, msg)
                    }
                }
            } catch (e: Exception) {
                // Network errors, a malformed success body and failures inside saveSession all end
                // here.
                SafeLog.e("SessionAuthManager", "Cloud registration failed", e)
                withContext(Dispatchers.Main) {
                    SessionAuthManager._authLoading.value = false
                    onResult(false, e.localizedMessage ?: "Connection error")
                }
            }
}
