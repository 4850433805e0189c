/*
 * Refreshes the cached profile email and name from the server's billing cycle overview for this
 * device and phone, then starts the payment step on the main thread. Fetched values update the
 * shared refs and both preference stores, so the payment step reads the refreshed values. Any
 * failure in the refresh is logged and skipped, and payment starts anyway with the values already
 * held.
 */
package com.example.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

internal suspend fun startPaymentCore(
    appContext: Context,
    phoneRef: Ref.ObjectRef<String>,
    currentEmailRef: Ref.ObjectRef<String>,
    localSettings: SharedPreferences,
    secureAuthVault: SharedPreferences,
    nameRef: Ref.ObjectRef<String>,
    activity: Activity,
    amountInr: Double,
    packageType: String,
    description: String,
    onComplete: (Boolean, String) -> Unit
) {
    // Refresh the cached profile email/name from the billing cycle overview before starting payment
    try {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(appContext)
        // The phone is URL-encoded because it goes into the query string, while deviceId is
        // inserted unencoded.
        val encodedPhone = URLEncoder.encode(phoneRef.element, "UTF-8")
        val url = "${AppConfig.cloudApiUrl}?action=get_billing_cycle_overview&deviceId=$deviceId&phone=$encodedPhone"
        
        val client = AppConfig.buildPinnedClient()
        val reqBuilder = Request.Builder().url(url).get()
        // A blank or missing token sends the request without either auth header.
        val token = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        if (token.isNotBlank()) {
            reqBuilder.header("Authorization", "Bearer $token")
            reqBuilder.header("X-App-Token", token)
        }
        client.newCall(reqBuilder.build()).execute().use { response ->
            if (response.isSuccessful) {
                // An empty body makes JSONObject throw, which the catch below absorbs.
                val bodyStr = response.body?.string() ?: ""
                val json = JSONObject(bodyStr)
                // Without a billingCycle object, cycleObj is null and both fetched values come out
                // empty, so nothing is updated.
                val cycleObj = json.optJSONObject("billingCycle")
                // Top-level fields are only a fallback when the billing cycle object exists but has blank values
                val fetchedEmail = cycleObj?.optString("userEmail", "")?.ifBlank { json.optString("userEmail", "") }?.trim().orEmpty()
                val fetchedName = cycleObj?.optString("userName", "")?.ifBlank { json.optString("userName", "") }?.trim().orEmpty()
                
                // An email is only accepted if it contains "@".
                if (fetchedEmail.isNotBlank() && fetchedEmail.contains("@")) {
                    currentEmailRef.element = fetchedEmail
                    localSettings.edit().putString("user_profile_email", fetchedEmail).apply()
                    secureAuthVault.edit().putString("auth_email", fetchedEmail).apply()
                }
                
                if (fetchedName.isNotBlank() && fetchedName != "WhoCaller User") {
                    // A stored real name is kept; it is replaced only when blank or still the
                    // placeholder.
                    if (nameRef.element.isNullOrBlank() || nameRef.element == "WhoCaller User") {
                        nameRef.element = fetchedName
                        localSettings.edit().putString("user_profile_name", fetchedName).apply()
                        secureAuthVault.edit().putString("auth_name", fetchedName).apply()
                    }
                }
            }
        }
    } catch (e: Exception) {
        // The exception is swallowed, so payment still proceeds.
        SafeLog.w("PaymentGatewayHelper", "Something in this part did not work", e)
    }

    // The payment step always runs, whether or not the refresh succeeded.
    withContext(Dispatchers.Main) {
        startPaymentMainStep(
            activity, amountInr, packageType, description,
            nameRef, phoneRef,
            currentEmailRef, localSettings, secureAuthVault, onComplete
        )
    }
}
