/*
 * Asks the backend's razorpay_remove_payment_card action to drop the saved card for this device
 * and identity. On HTTP 200 it clears the stored last four digits and refreshes the billing
 * overview; other statuses and exceptions return Result.failure.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Removes the saved payment card on the backend and clears the locally stored card digits.
 */
internal suspend fun removeStripePaymentCard(context: Context): Result<Boolean> {
    return try {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val identity = ComputeBillingManager.getResolvedUserIdentity(context)
        val phone = identity.first
        val email = identity.second

        val body = JSONObject().apply {
            put("deviceId", deviceId)
            put("userPhone", phone)
            put("userEmail", email)
        }
        val response = AppConfig.executeBackendRequest(
            "${ComputeBillingManager.cloudApiUrl}?action=razorpay_remove_payment_card",
            "POST",
            ComputeBillingManager.billingHeaders("application/json"),
            body.toString()
        )

        // Only exactly 200 counts as removed; any other status, such as 204, fails with the code
        // in the message.
        if (response.code == 200) {
            // Prefs removal and the state update run under the shared mutex, so they don't
            // interleave with other holders of that lock.
            ComputeBillingManager.mutex.withLock {
                ComputeBillingManager.getSecurePrefs(context).edit().remove("card_last4").apply()
                val currentState = ComputeBillingManager._walletState.value
                ComputeBillingManager._walletState.value = currentState.copy(cardLast4 = null)
            }
            ComputeBillingManager.fetchBillingCycleOverview(context)
            Result.success(true)
        } else {
            Result.failure(Exception("HTTP ${response.code} error"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
