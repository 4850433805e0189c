/*
 * Records a zero-cost INSTANT_ACTION audit entry, titled from metadata or else the tag, and logs
 * any failure as a warning.
 */
package com.example.util

import android.content.Context

// Tracks an instant or custom action feature invocation.
fun trackInstantAction(context: Context, tag: String, remarks: String) {
    try {
        val meta = FeatureUsageTracker.getMetadata(tag)
        val title = meta?.title ?: tag

        // Blank remarks, such as "  ", are replaced by a generated reason naming the tag.
        FeatureUsageAuditLogger.logEvent(
            context = context,
            featureTag = tag,
            featureTitle = title,
            actionType = "INSTANT_ACTION",
            amountInr = 0.0,
            computeMinutes = 0,
            remarks = if (remarks.isBlank()) "Instant action metered: $tag" else remarks
        )
    } catch (e: Exception) {
        SafeLog.w("FeatureUsageTracker", "Failed to record instant action for $tag: ${e.message}")
    }
}
