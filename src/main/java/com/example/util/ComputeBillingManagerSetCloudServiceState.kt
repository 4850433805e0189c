/*
 * Posts one feature's status and remarks, with an optional activation time, to the cloud backend.
 * It reports true to onResult only when the server answers 200 with a true success flag. Unlike
 * the batch setter there is no fallback, so any other status, a false flag or an exception leaves
 * the result false. After success the billing overview and wallet are refreshed, and a failure
 * there is only logged.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Application logic for setting a single cloud service state
suspend fun setCloudServiceState(context: Context, onResult: (Boolean) -> Unit, featureTag: String, status: String, remarks: String, activatedAt: Long) {
    withContext(Dispatchers.IO) {
        var success = false
        try {
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                put("featureTag", featureTag)
                put("status", status)
                put("remarks", remarks)
                // A zero or negative activatedAt leaves the key out entirely: passing 0 sends no
                // activatedAt, while 1700 sends 1700.
                if (activatedAt > 0) {
                    put("activatedAt", activatedAt)
                }
            }
            val res = AppConfig.executeBackendRequest(
                "${ComputeBillingManager.cloudApiUrl}?action=set_service_state",
                "POST",
                ComputeBillingManager.billingHeaders("application/json"),
                payload.toString()
            )
            if (res.code == 200) {
                val json = JSONObject(res.body)
                if (json.optBoolean("success")) {
                    success = true
                    try {
                        ComputeBillingManager.fetchBillingCycleOverview(context)
                        ComputeBillingManager.syncWalletFromCloud(context)
                    } catch (syncErr: Exception) {
                        SafeLog.w("ComputeBillingManager", "Failed to sync service state to cloud: ${syncErr.message}")
                    }
                }
            }
        } catch (e: Exception) {
            SafeLog.w("ComputeBillingManager", "Failed to sync service state to cloud: ${e.message}")
        } finally {
            try {
                // Called from finally, so the caller hears back on every path, including a
                // response body that fails to parse as JSON.
                onResult(success)
            } catch (e: Exception) {
                SafeLog.w("ComputeBillingManager", "The answer about a service switch could not be passed on")
            }
        }
    }
}
