/*
 * Runs session startup in a fixed order: auth, cache, cloud billing sync, billing overview, then
 * session restore.
 */
package com.example

internal fun initializeSessionState(context: android.content.Context) {
    // An exception at any step silently skips all later steps.
    try {
        com.example.util.SessionAuthManager.initialize(context)
        com.example.util.FastCacheManager.initAndLoad(context)
        com.example.util.ComputeBillingManager.syncWithCloud(context)
        com.example.util.ComputeBillingManager.fetchBillingCycleOverview(context)
        com.example.util.FeatureUsageTracker.safeRestoreActiveSessions(context, false)
    } catch (_: Exception) {
    }
}
