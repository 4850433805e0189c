/*
 * Restores feature-usage sessions, optionally after waiting for authentication. It first makes a
 * bounded, best-effort billing-cycle fetch. It then walks the effective features to rebuild the
 * consent cache, resume paused sessions and raise the billed minutes of running sessions to the
 * cloud figures. Afterwards it syncs state, reconciles audit rows, syncs billing and starts the
 * ticker if work remains. Errors are logged, never thrown.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

suspend fun safeRestoreActiveSessions(retryOnAuthFail: Boolean, context: Context) {
    try {
        // Wait for auth to resolve, polling every 500 ms for up to 8 s.
        if (retryOnAuthFail && !SessionAuthManager.isUserAuthenticated(context)) {
            // The check repeats every 500 ms until 8000 ms of delay have passed. If auth resolves
            // at 1.2 s, the checks at 0, 0.5 and 1.0 s fail and the loop exits at 1.5 s.
            var waited = 0
            val maxWaitMs = 8000L
            while (!SessionAuthManager.isUserAuthenticated(context) && waited < maxWaitMs) {
                delay(500)
                waited += 500
            }
        }

        if (!SessionAuthManager.isUserAuthenticated(context)) {
            com.example.util.SafeLog.w("FeatureUsageTracker", "safeRestoreActiveSessions: auth not resolved after 8s — checking local sessions")
        }

        // Fetch the billing cycle, best-effort.
        // A failure here must NOT stop session restoration.
        try {
            // A timeout only abandons the wait after 3 s, because cancelling a join does not
            // cancel the joined job; the restore then reads whatever wallet state exists.
            withTimeoutOrNull(3_000L) {
                restoreBillingCycleFetch(context)
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("FeatureUsageTracker", "The cloud billing cycle could not be read before restoring sessions")
        }

        FeatureUsageTracker.restorePendingUsage(context)

        // Restore consent and active sessions from local state.
        com.example.util.SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
        val consentPrefs = com.example.util.SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")

        val billingCycle = ComputeBillingManager.walletState.value.billingCycle
        val cloudBreakdown = billingCycle.itemizedBreakdown

        // Keying by normalized tag lets both raw and normalized feature tags match. If two items
        // normalize alike, the last one wins.
        val breakdownMap = cloudBreakdown.associateBy { UnifiedBillingEngine.normalizeTag(it.featureTag) }

        FeatureUsageTracker.getEffectiveFeatures().forEach { meta ->
            val normalizedTag = UnifiedBillingEngine.normalizeTag(meta.tag)
            // Consent may be stored under either key form, so the cache gets both forms and later
            // lookups by either one succeed.
            val isConsented = consentPrefs.getBoolean("consent_${meta.tag}", false) ||
                    consentPrefs.getBoolean("consent_$normalizedTag", false)
            if (isConsented) {
                FeatureUsageTracker.consentedFeaturesCache[meta.tag] = true
                FeatureUsageTracker.consentedFeaturesCache[normalizedTag] = true
            }

            // Resolve local session (by meta.tag or normalizedTag)
            var session = FeatureUsageTracker.activeSessions[meta.tag]
            if (session == null) session = FeatureUsageTracker.activeSessions[normalizedTag]

            val cloudItem = breakdownMap[normalizedTag] ?: breakdownMap[meta.tag]

            if (session != null) {
                if (session.isPaused) {
                    // The module is persisted as active before its paused session is resumed.
                    FeatureUsageTracker.persistActiveModuleState(context, meta.tag, true)
                    FeatureUsageTracker.resumeFeatureSession(meta.tag, context)
                } else {
                    // Already running - reconcile minutesBilled with the cloud cycle
                    if (cloudItem != null && cloudItem.minutesUsed > session.minutesBilled) {
                        // Billed minutes only rise here: a cloud value of 12 against a local 9
                        // sets 12, while a cloud 7 leaves 9.
                        session.minutesBilled = cloudItem.minutesUsed
                    }
                }
            }
        }

        com.example.util.FeatureUsageTracker.syncState()

        // Reconcile local audit rows with the cloud cycle.
        val freshCycle = ComputeBillingManager.walletState.value.billingCycle
        // The cycle is read again after syncState, and reconciliation is skipped when the cycle
        // has no items.
        if (freshCycle.itemizedBreakdown.isNotEmpty()) {
            com.example.util.FeatureUsageAuditLogger.reconcileFromCloudCycle(context, freshCycle.itemizedBreakdown, freshCycle.cycleStartDate)
        }

        ComputeBillingManager.syncWithCloud(context)

        // If we have active sessions or pending usage, ensure the ticker is running.
        if (FeatureUsageTracker.activeSessions.isNotEmpty() || FeatureUsageTracker.hasPendingUsage()) {
            FeatureUsageTracker.ensureTickerRunning(context)
        }

        com.example.util.SafeLog.i("FeatureUsageTracker", "safeRestoreActiveSessions: ${FeatureUsageTracker.activeSessions.size} sessions active and reconciled after restore")
    } catch (e: Exception) {
        // Any failure above ends the restore here, and it is logged without being rethrown.
        com.example.util.SafeLog.w("FeatureUsageTracker", "safeRestoreActiveSessions error: ${e.message}")
    }
}
