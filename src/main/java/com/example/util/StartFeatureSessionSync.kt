/*
 * Does the background work after a session starts: it persists the activation time and active
 * state, then logs a device-snapshot audit event. That event has zero unbilled usage and carries
 * the prepared billed minutes, amount and remarks, with the tag used when no title exists.
 */
package com.example.util

import android.content.Context

suspend fun startFeatureSessionSync(context: Context, featureTag: String, prepared: FeatureUsageTracker.PreparedSession) {
    try {
        FeatureUsageTracker.persistActivationTimestamp(context, featureTag)
        FeatureUsageTracker.persistActiveModuleState(context, featureTag, true)
        FeatureUsageAuditLogger.logEvent(
            context = context,
            featureTag = featureTag,
            featureTitle = prepared.meta?.title ?: featureTag,
            actionType = "DEVICE_SNAPSHOT",
            amountInr = 0.0,
            computeMinutes = 0,
            remarks = FeatureUsageTracker.snapshotRemarks(prepared.billedMins, prepared.billedInr, prepared.resolvedRemarks)
        )
    } catch (e: Exception) {
        // Failures are logged only, so the caller never sees them.
        com.example.util.SafeLog.e("FeatureUsageTracker", "Error in async feature session background sync: ${e.message}")
    }
}
