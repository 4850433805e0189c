/*
 * Fetches per-service state strings for this device and user from the cloud API and caches them in
 * ComputeBillingManager's shared fields. A busy flag and a 30-second timestamp throttle repeat
 * calls, which get the cached map instead. The flag is cleared in finally, so a failed request
 * never leaves it set. A non-200 status, a payload without success, or an exception yields an
 * empty map and leaves the cache and timestamp as they were.
 */
package com.example.util

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

internal class CloudServiceStatesFetcher(private val context: Context) {
    suspend fun execute(): Map<String, String> {
        // A zero lastServiceStatesFetchTime means no successful fetch yet, so the age test is
        // skipped. For example, a fetch 12000 ms ago returns the cache, while one 31000 ms ago
        // proceeds.
        val now = System.currentTimeMillis()
        // Skip while a fetch is running or the cache is younger than 30 seconds
        if (ComputeBillingManager.isServiceStatesFetching || (ComputeBillingManager.lastServiceStatesFetchTime > 0 && now - ComputeBillingManager.lastServiceStatesFetchTime < 30000L)) {
            SafeLog.d("ComputeBillingManager", "Throttling fetchCloudServiceStates (cached ${now - ComputeBillingManager.lastServiceStatesFetchTime}ms ago)")
            return ComputeBillingManager.cachedServiceStates
        }
        // Set before any network work so that overlapping callers take the cached path.
        ComputeBillingManager.isServiceStatesFetching = true
        try {
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            val (resolvedPhone, resolvedEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
            
            // Phone and email are URL-encoded because they go into the query string; the device id
            // is inserted unencoded.
            val encodedPhone = URLEncoder.encode(resolvedPhone, "UTF-8")
            val encodedEmail = URLEncoder.encode(resolvedEmail, "UTF-8")
            val endpoint = "${ComputeBillingManager.cloudApiUrl}?action=get_service_states&deviceId=$deviceId&phone=$encodedPhone&email=$encodedEmail"
            
            val response = AppConfig.executeBackendRequest(
                url = endpoint,
                method = "GET",
                headers = ComputeBillingManager.billingHeaders()
            )
            
            if (response.code == 200) {
                val json = JSONObject(response.body)
                if (json.optBoolean("success")) {
                    val servicesObj = json.optJSONObject("services")
                    val states = mutableMapOf<String, String>()
                    if (servicesObj != null) {
                        val keys = servicesObj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Each key under services is stored in its string form, with INACTIVE
                            // as the optString fallback.
                            states[key] = servicesObj.optString(key, "INACTIVE")
                        }
                    }
                    
                    // The timestamp only moves on a successful parse, so failures do not restart
                    // the 30-second window; a missing services object still caches an empty map.
                    ComputeBillingManager.lastServiceStatesFetchTime = System.currentTimeMillis()
                    ComputeBillingManager.cachedServiceStates = states
                    return states
                }
            }
        } catch (e: Exception) {
            SafeLog.w("ComputeBillingManager", "Failed to fetch cloud service states: ${e.message}")
        } finally {
            ComputeBillingManager.isServiceStatesFetching = false
        }
        // Reached on a non-200 status, success false, or an exception: callers get an empty map
        // even though the previous cache is kept.
        return emptyMap()
    }
}
