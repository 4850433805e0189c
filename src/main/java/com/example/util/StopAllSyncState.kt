/*
 * A suspending wrapper that only runs FeatureUsageTracker's state sync.
 */
package com.example.util

suspend fun stopAllSyncState() {
    FeatureUsageTracker.syncState()
}
