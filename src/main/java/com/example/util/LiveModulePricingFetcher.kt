/*
 * Pulls live module pricing from the cloud API and feeds it into FeatureUsageTracker in three
 * independent steps: per-module rates, per-action rates and cloud feature metadata. Each step runs
 * only when its part of the payload is present and yields at least one usable entry, so a partial
 * response updates only what it carries. execute keeps isPricingFetching true for the whole span
 * and resets it in finally. fetchPricing turns any exception into a warning log.
 */
package com.example.util

import android.content.Context
import org.json.JSONObject

internal class LiveModulePricingFetcher(private val context: Context) {
    suspend fun execute() {
        // No throttle is checked here; the flag only records that a fetch is in progress.
        ComputeBillingManager.isPricingFetching = true
        try {
            fetchPricing()
        } finally {
            ComputeBillingManager.isPricingFetching = false
        }
    }
    
    private suspend fun fetchPricing() {
        try {
            val endpoint = "${ComputeBillingManager.cloudApiUrl}?action=get_module_pricing"
            
            val response = AppConfig.executeBackendRequest(
                url = endpoint,
                method = "GET",
                headers = emptyMap()
            )
            
            if (response.code == 200) {
                val json = JSONObject(response.body)
                if (json.optBoolean("success")) {
                    // Set as soon as success is true and before any section is parsed, so it
                    // advances even if every section turns out empty.
                    ComputeBillingManager.lastPricingFetchTime = System.currentTimeMillis()
                    
                    // 1. Update module rates
                    val ratesJson = json.optJSONObject("rates") ?: json.optJSONObject("moduleRates")
                    // The rates object takes precedence; moduleRates is used only when rates is
                    // absent or not an object.
                    if (ratesJson != null) {
                        val newRates = mutableMapOf<String, Double>()
                        val keys = ratesJson.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val rate = ratesJson.optDouble(key, 0.0)
                            // optDouble falls back to 0.0 for non-numeric values, so zero,
                            // negative and unparseable rates are all dropped. For example, {a:
                            // 2.5, b: 0, c: "x"} keeps only a.
                            if (rate > 0.0) {
                                newRates[key] = rate
                            }
                        }
                        // A set with no valid rates is not forwarded, so updateLiveRates is never
                        // called with an empty map.
                        if (newRates.isNotEmpty()) {
                            com.example.util.FeatureUsageTracker.updateLiveRates(newRates, context)
                            SafeLog.i("ComputeBillingManager", "Live database module pricing successfully synchronized (${newRates.size} modules)")
                        }
                    }
                    
                    // 2. Update action-specific rates
                    val actionRatesJson = json.optJSONObject("moduleActionRates")
                    if (actionRatesJson != null) {
                        val newActionRates = mutableMapOf<String, Double>()
                        val actionKeys = actionRatesJson.keys()
                        while (actionKeys.hasNext()) {
                            val key = actionKeys.next()
                            val rate = actionRatesJson.optDouble(key, 0.0)
                            // Uses the same positive-rate filter as the module rates, and the
                            // action rates are forwarded only if at least one survives.
                            if (rate > 0.0) {
                                newActionRates[key] = rate
                            }
                        }
                        if (newActionRates.isNotEmpty()) {
                            com.example.util.FeatureUsageTracker.updateActionRates(newActionRates, context)
                        }
                    }

                    // 3. Register cloud features sent by the server
                    val featuresJson = json.optJSONArray("features")
                    if (featuresJson != null && featuresJson.length() > 0) {
                        val metaList = mutableListOf<com.example.util.FeatureUsageTracker.FeatureMetadata>()
                        for (i in 0 until featuresJson.length()) {
                            // Entries that are not objects, or that have a missing or blank tag,
                            // are skipped.
                            val obj = featuresJson.optJSONObject(i) ?: continue
                            val tag = obj.optString("tag", "")
                            if (tag.isBlank()) continue
                            
                            // Missing fields fall back to defaults: the title to the tag,
                            // category, icon and description to fixed text, and ratePerMinuteInr
                            // to 0.0. Unlike the rate maps, a 0.0 rate is not filtered out here.
                            metaList.add(
                                com.example.util.FeatureUsageTracker.FeatureMetadata(
                                    tag = tag,
                                    title = obj.optString("title", tag),
                                    category = obj.optString("category", "Cloud & Security"),
                                    icon = obj.optString("icon", "⚡"),
                                    description = obj.optString("description", "Billed for every hour it stays switched on, at the price your account holds."),
                                    ratePerMinuteInr = obj.optDouble("ratePerMinuteInr", 0.0)
                                )
                            )
                        }
                        // An array made up only of invalid entries produces no updateCloudFeatures
                        // call.
                        if (metaList.isNotEmpty()) {
                            com.example.util.FeatureUsageTracker.updateCloudFeatures(metaList, context)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network and JSON errors end here, but sections applied before the failure stay
            // applied. An exception in the features array therefore leaves the new rates in place.
            SafeLog.w("ComputeBillingManager", "Failed to fetch live module pricing: ${e.message}")
        }
    }
}
