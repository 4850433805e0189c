/*
 * Works out the buyer's email and phone from several sources, builds a JSON reconcile payload, and
 * posts it to the cloud API in a loop of up to three attempts. A settled response returns at once
 * with the payment reference. A 401 gets one session renewal. Unsettled responses and network
 * errors are logged and retried after a growing delay. An exception outside the loop, such as
 * during identity lookup or payload building, reaches the outer catch and gives the same generic
 * message as running out of retries.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Verifies a payment with the cloud backend, making up to three attempts.
 * Returns whether the payment was settled together with a customer-facing message.
 */
internal suspend fun verifyPaymentWithBackend(
    context: Context?,
    returnedEmail: String,
    returnedPhone: String,
    paymentId: String,
    orderId: String,
    signature: String,
    amountInr: Double,
    packageType: String
): Pair<Boolean, String> {
    // Shared by the exhausted-retries path and the outer catch.
    val genericRetryMessage =
        "We could not confirm your payment just yet. Your money is safe, and we will match it as soon as the bank confirms it. Please try again in a moment."
    // Because of the outer try, any Exception becomes a false result instead of escaping, so the
    // caller always gets a Pair.
    return try {
        // A null context leaves ctx null, so every later identity and preference lookup falls back
        // to an empty string or null.
        val ctx = context?.applicationContext
        val (sessionPhone, sessionEmail) = ctx?.let { ComputeBillingManager.getResolvedUserIdentity(it) } ?: Pair("", "")
        val sensitivePrefs = ctx?.let { com.example.util.SecurePreferencesVault.getSensitivePrefs(it) }
        val authPrefs = ctx?.getSharedPreferences("whocaller_secure_auth_vault", Context.MODE_PRIVATE)
        val freshUser = SessionAuthManager.currentUser.value

        val deviceId = ctx?.let { com.example.util.LicenseSecurityManager.getHardwareDeviceId(it) } ?: ""
        val resolvedEmail = when {
            !freshUser?.email.isNullOrBlank() && freshUser!!.email!!.contains("@") -> freshUser.email!!.trim()
            returnedEmail.isNotBlank() && returnedEmail.contains("@") -> returnedEmail
            sessionEmail.isNotBlank() && sessionEmail.contains("@") -> sessionEmail
            authPrefs?.getString("auth_email", null)?.contains("@") == true -> authPrefs.getString("auth_email", "")!!.trim()
            sensitivePrefs?.getString("user_profile_email", null)?.contains("@") == true -> sensitivePrefs.getString("user_profile_email", "")!!.trim()
            else -> ""
        }
        // The order matches the email chain, but a candidate only has to be non-blank, with no
        // format check.
        val resolvedPhone = when {
            !freshUser?.phoneNumber.isNullOrBlank() -> freshUser!!.phoneNumber!!.trim()
            returnedPhone.isNotBlank() -> returnedPhone
            sessionPhone.isNotBlank() -> sessionPhone
            authPrefs?.getString("auth_phone", null)?.isNotBlank() == true -> authPrefs.getString("auth_phone", "")!!.trim()
            sensitivePrefs?.getString("user_profile_phone", null)?.isNotBlank() == true -> sensitivePrefs.getString("user_profile_phone", "")!!.trim()
            else -> ""
        }

        // Phone and email each go under two keys with identical values. uid is empty when there is
        // no session user.
        val payload = org.json.JSONObject().apply {
            put("paymentId", paymentId)
            put("order_id", orderId)
            put("signature", signature)
            put("amount_inr", amountInr)
            put("deviceId", deviceId)
            put("phone", resolvedPhone)
            put("email", resolvedEmail)
            put("userPhone", resolvedPhone)
            put("userEmail", resolvedEmail)
            put("packageType", packageType)
            put("uid", freshUser?.uid ?: "")
        }
        val apiUrl = com.example.util.AppConfig.getCloudApiUrl()
        // Read the current session token again rather than taking it from the
        // `freshUser` snapshot above.
        var authToken = com.example.util.SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        // With a blank token the authToken key is left out, but the request is still sent.
        if (authToken.isNotBlank()) {
            payload.put("authToken", authToken)
        }
        var sessionRenewed = false
        var attempt = 1
        // Normally attempt grows once, at the loop's end. After a successful renewal it grows and
        // skips the delay. Example: a 401 on attempt 1 with a new token sends attempt 2 at once. A
        // second 401 is then judged like any other response, because sessionRenewed is already
        // set.
        while (attempt <= 3) {
            try {
                val request = com.example.util.PaymentReconciliation.buildReconcileRequest(apiUrl, authToken, payload.toString())
                val response = com.example.util.PaymentGatewayHelper.client.newCall(request).execute()
                val responseCode = response.code
                // The body is read into a string before close(), so parsing later does not touch
                // the closed response.
                val responseText = response.body?.string().orEmpty()
                response.close()

                // A 401 gets one session renewal. With a fresh token the request is sent
                // again without waiting; the attempt still counts.
                if (responseCode == 401 && !sessionRenewed) {
                    sessionRenewed = true
                    val freshToken = com.example.util.PaymentGatewayHelper.renewSession(ctx)
                    if (freshToken.isNotBlank()) {
                        authToken = freshToken
                        payload.put("authToken", freshToken)
                        attempt++
                        continue
                    }
                    // Renewal gave no token: judge this response like any other.
                }
                val httpOk = responseCode in 200..299
                // isSettled receives both the 2xx flag and the raw body and decides the outcome.
                if (com.example.util.PaymentReconciliation.isSettled(httpOk, responseText)) {
                    return true to "Payment successful! Reference: $paymentId"
                }
                // Not cleanly settled — read the server's reason (if it gave one) so a
                // rejection is traceable instead of a silent "not settled".
                val serverReason = runCatching {
                    // A body that is not JSON makes the constructor throw. runCatching turns that
                    // into an empty reason, so the status-code log is used instead.
                    org.json.JSONObject(responseText).optString("error", "")
                }.getOrDefault("").trim()
                if (serverReason.isNotBlank()) {
                    SafeLog.w("PaymentGatewayHelper", "Payment $paymentId was not settled by the master: ${SafeLog.textShape(serverReason)}")
                } else {
                    SafeLog.w("PaymentGatewayHelper", "Payment $paymentId was not settled by the master (status $responseCode)")
                }
            } catch (e: Exception) {
                // A failed attempt is only logged. The loop goes on through the delay to the next
                // attempt.
                SafeLog.w("PaymentGatewayHelper", "Verification attempt $attempt network error: ${e.message}")
            }
            // No wait follows the third attempt, so the result comes back as soon as it fails.
            if (attempt < 3) {
                // Wait 1.5s, then 3s between attempts.
                delay(1500L * attempt)
            }
            attempt++
        }
        // Reached only when none of the three attempts settled.
        false to genericRetryMessage
    } catch (e: Exception) {
        SafeLog.w("PaymentGatewayHelper", "Payment verification exception: ${e.message}")
        false to genericRetryMessage
    }
}
