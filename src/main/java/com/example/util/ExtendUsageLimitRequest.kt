/*
 * Sends the device id, user identity and extra rupee amount to the extend_usage_limit action. On a
 * 200 success response it refreshes the billing-cycle overview and returns the server's new limit.
 * Otherwise it wraps the HTTP code, the server error text or any thrown exception in a failed
 * Result.
 */
package com.example.util

import android.content.Context
import org.json.JSONObject

/**
 * Asks the backend to raise the usage limit by [additionalInr] and returns the new limit.
 */
internal suspend fun extendUsageLimitRequest(
    context: Context,
    additionalInr: Double
): Result<Double> {
    return try {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val (userPhone, primaryEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
        val payload = JSONObject().apply {
            put("deviceId",      deviceId)
            put("userPhone",     userPhone)
            put("userEmail",     primaryEmail)
            put("additionalInr", additionalInr)
        }
        val result = AppConfig.executeBackendRequest(
            "${ComputeBillingManager.cloudApiUrl}?action=extend_usage_limit",
            "POST",
            ComputeBillingManager.billingHeaders("application/json"),
            payload.toString()
        )
        if (result.code == 200) {
            val json        = JSONObject(result.body)
            if (json.optBoolean("success")) {
                // If the server omits newLimitInr, the limit is computed locally from the cached
                // cycle limit, e.g. 500 plus 200 gives 700.
                val newLimitInr = json.optDouble(
                    "newLimitInr",
                    ComputeBillingManager._walletState.value.billingCycle.usageLimitInr + additionalInr
                )
                // The refresh runs before success is returned, so if it throws, the catch below
                // reports failure despite the success response.
                ComputeBillingManager.fetchBillingCycleOverview(context)
                Result.success(newLimitInr)
            } else {
                Result.failure(Exception(json.optString("error", "Failed to extend usage limit")))
            }
        } else {
            Result.failure(Exception("HTTP ${result.code} error"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
