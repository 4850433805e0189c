/*
 * Stores a new usage alert amount locally first, in secure prefs and the wallet's billing cycle,
 * then posts it with the device and user identity to the backend. The result is always success: a
 * failing request is only logged, and any other exception is swallowed too.
 */
package com.example.util

import android.content.Context
import org.json.JSONObject

suspend fun setAlertUsageAmount(context: Context, newAlert: Double): Result<Unit> {
    return try {
        val prefs = ComputeBillingManager.getSecurePrefs(context)
        // Prefs hold a Float, so the Double is narrowed when stored, while the wallet state keeps
        // the full Double.
        prefs.edit().putFloat("key_alert_usage_amount_inr", newAlert.toFloat()).apply()
        ComputeBillingManager._walletState.value = ComputeBillingManager._walletState.value.copy(
            billingCycle = ComputeBillingManager._walletState.value.billingCycle.copy(alertAmountInr = newAlert)
        )
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
        val payload = JSONObject().apply {
            put("deviceId", deviceId)
            put("userPhone", userPhone)
            put("userEmail", userEmail)
            put("alertAmountInr", newAlert)
        }
        try {
            AppConfig.executeBackendRequest(
                "${ComputeBillingManager.getCloudApiUrl()}?action=set_alert_usage_amount",
                method = "POST",
                headers = ComputeBillingManager.billingHeaders("application/json"),
                body = payload.toString()
            )
        } catch (e: Exception) {
            SafeLog.w("ComputeBillingManager", "The billing response could not be read")
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.success(Unit)
    }
}
