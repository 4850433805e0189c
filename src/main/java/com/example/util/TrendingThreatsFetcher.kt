/*
 * Fetches the trending spam list from the cloud API and publishes it into ComputeBillingManager's
 * shared wallet state. isTrendingFetching stays true for the whole call and is cleared in finally.
 * The new list replaces trendingThreats through a copy of the current state made under
 * ComputeBillingManager.mutex, so the read-copy-write does not interleave with other updates taken
 * under that lock.
 */
package com.example.util

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class TrendingThreatsFetcher {
    suspend fun execute() {
        ComputeBillingManager.isTrendingFetching = true
        try {
            val endpoint = "${ComputeBillingManager.cloudApiUrl}?action=get_trending_spam"
            val response = AppConfig.executeBackendRequest(
                url = endpoint,
                method = "GET",
                headers = emptyMap()
            )
            
            if (response.code == 200) {
                val json = JSONObject(response.body)
                val arr = json.optJSONArray("threats")
                if (arr != null && arr.length() > 0) {
                    val threats = mutableListOf<ComputeBillingManager.TrendingThreatEntity>()
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws on a non-object entry, which discards the whole
                        // list through the catch block.
                        val threat = arr.getJSONObject(i)
                        // Missing fields default to a blank phone, the name Reported Scam, the
                        // level HIGH and a count of 1.
                        threats.add(
                            ComputeBillingManager.TrendingThreatEntity(
                                phone = threat.optString("phone", ""),
                                name = threat.optString("name", "Reported Scam"),
                                threatLevel = threat.optString("threatLevel", "HIGH"),
                                reportCount = threat.optInt("reportCount", 1)
                            )
                        )
                    }
                    // The timestamp and list are updated only for a non-empty result, so an empty
                    // or missing threats array keeps the old list and time.
                    if (threats.isNotEmpty()) {
                        ComputeBillingManager.lastTrendingFetchTime = System.currentTimeMillis()
                        ComputeBillingManager.mutex.withLock {
                            ComputeBillingManager._walletState.value = ComputeBillingManager._walletState.value.copy(trendingThreats = threats)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            SafeLog.w("ComputeBillingManager", "The wallet could not be read from the cloud")
        } finally {
            ComputeBillingManager.isTrendingFetching = false
        }
    }
}
