/*
 * Tells the backend which metered services are switched on on this phone, after a usage batch has
 * been settled. The switch set is sent through set_batch_service_states only when it differs from
 * the one last sent, so repeated batches with the same switches cost no extra request.
 */
package com.example.util

import android.content.Context
import org.json.JSONObject

object ServiceStatePublisher {
    private const val TAG = "ServiceStatePublisher"

    @Volatile
    private var lastPublished: Map<String, Boolean>? = null

    suspend fun publishSwitchesIfChanged(context: Context) {
        val switches = FeatureUsageTracker.getEffectiveFeatures()
            .associate { it.tag to FeatureUsageTracker.isFeatureActive(it.tag) }
        if (switches.isEmpty() || switches == lastPublished) return
        val services = switches.map { (tag, on) ->
            JSONObject().apply {
                put("featureTag", tag)
                put("status", if (on) "ACTIVE" else "INACTIVE")
                put("remarks", "Switches after a settled usage batch")
            }
        }
        ComputeBillingManager.setBatchCloudServiceStates(context, services) { ok ->
            if (ok) lastPublished = switches else SafeLog.w(TAG, "The service switches were not taken; they go again next time")
        }
    }
}
