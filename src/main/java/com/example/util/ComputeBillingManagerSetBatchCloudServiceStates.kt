/*
 * Sends the states of several services to the cloud backend in one POST, tagged with the device ID
 * and resolved user identity. Whenever the batch call is not accepted or throws, it falls back to
 * writing each service separately. The outcome reaches onResult from the finally block, on the IO
 * dispatcher.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Application logic for setting multiple service states in a single cloud request
suspend fun setBatchCloudServiceStates(context: Context, services: List<JSONObject>, onResult: (Boolean) -> Unit) {
    withContext(Dispatchers.IO) {
        var successful = false
        try {
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                // Each JSONObject in the list becomes one element of the services array, so the
                // body carries the caller's objects as given.
                put("services", JSONArray(services))
            }
            val res = AppConfig.executeBackendRequest(
                "${ComputeBillingManager.cloudApiUrl}?action=set_batch_service_states",
                "POST",
                ComputeBillingManager.billingHeaders("application/json"),
                payload.toString()
            )
            if (res.code == 200) {
                val json = JSONObject(res.body)
                // A 200 reply alone is not enough: only a true success flag counts, and optBoolean
                // yields false when the flag is missing, which routes to the per-service writes.
                if (json.optBoolean("success")) {
                    successful = true
                    ComputeBillingManager.fetchBillingCycleOverview(context)
                } else {
                    // Fall back to writing each service state separately
                    successful = ComputeBillingManager.writeServiceStatesOneByOne(context, services)
                }
            } else {
                // A non-200 status also takes the per-service path, and that call's return value
                // becomes the reported result.
                successful = ComputeBillingManager.writeServiceStatesOneByOne(context, services)
            }
        } catch (e: Exception) {
            SafeLog.w("ComputeBillingManager", "Failed to sync batch service states to cloud: ${e.message}")
            successful = ComputeBillingManager.writeServiceStatesOneByOne(context, services)
        } finally {
            // Wrapping the callback keeps a throwing listener from escaping withContext after the
            // result is already decided.
            try {
                onResult(successful)
            } catch (cbErr: Exception) {
                SafeLog.w("ComputeBillingManager", "The answer about a service switch could not be passed on")
            }
        }
    }
}
