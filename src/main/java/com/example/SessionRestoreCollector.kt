/*
 * Restores active sessions each time the collected flow emits a positive count.
 */
package com.example

internal class SessionRestoreCollector(private val context: android.content.Context) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero or negative values do nothing.
        if (value > 0) {
            com.example.util.FeatureUsageTracker.safeRestoreActiveSessions(context, false)
        }
    }
}
