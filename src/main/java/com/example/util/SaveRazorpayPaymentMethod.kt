/*
 * Registers a payment method with the billing backend and then mirrors it locally. It builds a
 * JSON body from the device id, the user identity and the card fields, then posts it. Only on HTTP
 * 200 with a true success flag does it write the card to secure prefs and the wallet state under
 * ComputeBillingManager.mutex, then refresh the billing cycle overview. Every exception, including
 * an unparseable response body, becomes a failed Result.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

suspend fun saveRazorpayPaymentMethod(
    context: Context,
    email: String,
    methodType: String,
    last4OrHandle: String,
    holderName: String
): Result<ComputeBillingManager.PaymentCard> {
    return try {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
        // A blank email argument falls back to the resolved identity email; the saved card and
        // prefs below still use the argument as passed.
        val resolvedUserEmail = email.ifBlank { userEmail }
        // The id joins epoch milliseconds with a random four-digit suffix, for example
        // rzp_pm_<millis>_4821.
        val paymentMethodId = "rzp_pm_${System.currentTimeMillis()}_${(1000..9999).random()}"

        val bodyJson = JSONObject().apply {
            put("deviceId", deviceId)
            put("userPhone", userPhone)
            put("userEmail", resolvedUserEmail)
            put("cardBrand", methodType)
            put("last4", last4OrHandle)
            put("cardholderName", holderName)
            put("billingEmail", resolvedUserEmail)
            put("razorpayPaymentMethodId", paymentMethodId)
        }

        val response = AppConfig.executeBackendRequest(
            "${ComputeBillingManager.getCloudApiUrl()}?action=razorpay_save_payment_card",
            method = "POST",
            headers = ComputeBillingManager.billingHeaders("application/json"),
            body = bodyJson.toString()
        )

        if (response.code == 200) {
            val jsonResp = JSONObject(response.body)
            if (jsonResp.optBoolean("success")) {
                val saved = ComputeBillingManager.PaymentCard(
                    physicalCardType = methodType,
                    physicalLastCardFourDigits = last4OrHandle,
                    physicalCardHolderName = holderName,
                    physicalBillingEmail = email,
                    razorpayPaymentMethodId = paymentMethodId
                )
                // The prefs write and the wallet state update happen together under the shared
                // mutex, keeping them paired for other holders of that lock.
                ComputeBillingManager.mutex.withLock {
                    val edit = ComputeBillingManager.getSecurePrefs(context).edit()
                    edit.putString("card_brand", methodType)
                    edit.putString("card_last4", last4OrHandle)
                    edit.putString("card_name", holderName)
                    edit.putString("card_email", email)
                    edit.apply()
                    ComputeBillingManager._walletState.value = ComputeBillingManager._walletState.value.copy(
                        card = saved
                    )
                }
                ComputeBillingManager.fetchBillingCycleOverview(context)
                Result.success(saved)
            } else {
                // A 200 response without success reports the server's error text, or a default
                // message when that text is absent.
                Result.failure(Exception(jsonResp.optString("error", "Failed to attach payment method")))
            }
        } else {
            Result.failure(Exception("HTTP ${response.code} error"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
