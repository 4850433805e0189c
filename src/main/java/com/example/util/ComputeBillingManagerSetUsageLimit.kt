/*
 * Sends a new limitInr value to the cloud backend and returns it wrapped in a Result, instead of
 * using a callback as the service-state setters do.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Application logic for setting the usage limit
suspend fun setUsageLimit(context: Context, limitInr: Double): Result<Double> {
    return withContext(Dispatchers.IO) {
        try {
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                put("limitInr", limitInr)
            }
            val res = AppConfig.executeBackendRequest(
                "${ComputeBillingManager.cloudApiUrl}?action=set_usage_limit",
                "POST",
                ComputeBillingManager.billingHeaders("application/json"),
                payload.toString()
            )
            if (res.code == 200) {
                val json = JSONObject(res.body)
                if (json.optBoolean("success")) {
                    // The overview is fetched before returning, and an exception from it reaches
                    // the catch below and becomes the returned failure.
                    ComputeBillingManager.fetchBillingCycleOverview(context)
                    Result.success(limitInr)
                } else {
                    // Uses the server's error text when present, and a fixed message otherwise.
                    Result.failure(Exception(json.optString("error", "Failed to update usage limit")))
                }
            } else {
                Result.failure(Exception("HTTP ${res.code} error"))
            }
        } catch (e: Exception) {
            // Network and JSON errors are returned rather than thrown, so callers must inspect the
            // Result.
            Result.failure(e)
        }
    }
}
