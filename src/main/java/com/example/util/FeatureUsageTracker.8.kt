/*
 * Tracks user consent and activation for each billed feature, using two in-memory LRU caches and
 * two encrypted preference stores. hasUserConsented answers through a fixed chain of checks: the
 * cache, stored consent, running or active state, cloud state, the wallet's itemized breakdown,
 * the current billing cycle, and finally demo accounts. It writes a positive answer back to the
 * cache and, on some paths, to storage. The consent setters write the caches and stores first,
 * then mark modules active or stop sessions, and end with syncState.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object FeatureUsageTracker {
    /**
     * Shared scope for background work; the SupervisorJob keeps one failed child from cancelling
     * the others, and setConsentForAllFeatures launches pending-usage sync on it.
     */
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob().also { trackerJob = it } + Dispatchers.Default)
    /**
     * The sizer weighs a true entry as 1 and a false entry as 0 against a budget of 64 * 1024 =
     * 65536.
     */
    internal val activeFeaturesCache = ByteBoundedLruCache<String, Boolean>(64L * 1024L) { _, isActive -> if (isActive) 1L else 0L }
    /**
     * Holds both granted and revoked answers, but hasUserConsented treats only a cached true as
     * final, so a cached false still falls through to the slower checks.
     */
    internal val consentedFeaturesCache = ByteBoundedLruCache<String, Boolean>(64L * 1024L) { _, consented -> if (consented) 1L else 0L }

    /**
     * Passed to stopFeatureSession; both consent setters here pass USER_DEACTIVATED.
     */
    enum class StopReason {
        USER_DEACTIVATED,
        BILLING_LOCK,
        CRASH_RECOVERY,
        CLOUD_RECONCILE
    }

    fun hasUserConsented(context: Context, featureTag: String): Boolean {
        val canonical = UnifiedBillingEngine.normalizeTag(featureTag)
        // The elvis reads the canonical key only when the raw key has no entry, so if "Foo" is
        // cached false and its canonical form is cached true, this check fails and the chain
        // continues.
        if ((consentedFeaturesCache.get(featureTag) ?: consentedFeaturesCache.get(canonical)) == true) return true
        
        // Check persistent local setting
        try {
            // A read failure is logged and treated as no stored consent, so the later checks still
            // run.
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            // Either key form counts, and a hit is cached under both forms so later calls stop at
            // the first check.
            if (prefs.getBoolean("consent_$featureTag", false) || prefs.getBoolean("consent_$canonical", false)) {
                consentedFeaturesCache.set(featureTag, true)
                consentedFeaturesCache.set(canonical, true)
                return true
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        // Check if the feature is already running or marked active
        if (isFeatureRunning(featureTag) || isFeatureRunning(canonical) ||
            activeFeaturesCache.get(featureTag) == true || activeFeaturesCache.get(canonical) == true) {
            // This path caches only the raw tag and stores nothing.
            consentedFeaturesCache.set(featureTag, true)
            return true
        }

        // A feature active in the cloud counts as consented and is saved locally
        if (isCloudFeatureActive(featureTag)) {
            // A cloud hit is cached under both forms and persisted; if the write fails, it is
            // logged and the method still returns true.
            consentedFeaturesCache.set(featureTag, true)
            consentedFeaturesCache.set(canonical, true)
            try {
                SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
                    .putBoolean("consent_$featureTag", true)
                    .putBoolean("consent_$canonical", true).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
            return true
        }

        // A feature listed in the wallet's itemized breakdown counts as consented and is saved locally
        val itemizedFeature = ComputeBillingManager.walletState.value.billingCycle.itemizedBreakdown.any {
            val itemTag = UnifiedBillingEngine.normalizeTag(it.featureTag)
            itemTag == canonical || itemTag == featureTag
        }
        if (itemizedFeature) {
            consentedFeaturesCache.set(featureTag, true)
            consentedFeaturesCache.set(canonical, true)
            try {
                SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
                    .putBoolean("consent_$featureTag", true)
                    .putBoolean("consent_$canonical", true).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
            return true
        }

        val cycle = ComputeBillingManager.walletState.value.billingCycle
        // The cloud lookup runs only when the cycle is neither locked nor overdue and has a card
        // on file, a positive accrued amount or nonzero compute minutes; a hit is cached but not
        // persisted.
        if (!cycle.isLocked && !cycle.isOverdue &&
            (cycle.paymentCard != null || cycle.accruedAmountInr > 0.0 || cycle.totalComputeMinutes > 0) &&
            isFeatureActiveInCloud(context, featureTag)) {
            consentedFeaturesCache.set(featureTag, true)
            consentedFeaturesCache.set(canonical, true)
            return true
        }

        // Demo accounts count as consented for every tag; only the raw tag is cached.
        if (ComputeBillingManager.isDemoAccount(context)) {
            consentedFeaturesCache.set(featureTag, true)
            return true
        }

        return false
    }

    fun setUserConsent(context: Context, featureTag: String, consented: Boolean) {
        // Both caches and stored consent are written under the raw tag only, not its canonical
        // form.
        consentedFeaturesCache.set(featureTag, consented)
        activeFeaturesCache.set(featureTag, consented)
        try {
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs").edit()
                .putBoolean("consent_$featureTag", consented).apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        if (consented) {
            // Marks the module active; no session is started here
            persistActiveModuleState(context, featureTag, true)
            if (!isFeatureRunning(featureTag)) {
                SafeLog.i("FeatureUsageTracker", "Consent recorded for $featureTag; the clock starts when the service is opened")
            }
        } else {
            // Ends any running session for this feature
            stopFeatureSession(context, featureTag, StopReason.USER_DEACTIVATED)
        }
        
        // Runs after either branch, so it sees the updated caches and session state.
        syncState()
    }

    fun setConsentForAllFeatures(context: Context, consented: Boolean) {
        // The list is read once, so cache writes, storage writes and session stops all cover the
        // same features.
        val features = getEffectiveFeatures()
        features.forEach { feature ->
            consentedFeaturesCache.set(feature.tag, consented)
            activeFeaturesCache.set(feature.tag, consented)
        }
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val activePrefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
            // Each store gets one editor, applied once after the loop.
            val editor = prefs.edit()
            val activeEditor = activePrefs.edit()
            features.forEach { feature ->
                editor.putBoolean("consent_${feature.tag}", consented)
                activeEditor.putBoolean("active_${feature.tag}", consented)
            }
            editor.apply()
            activeEditor.apply()
            // syncState runs before sessions are stopped; any exception in this block, including
            // one from stopFeatureSession, is caught below and skips the remaining steps.
            syncState()
            if (!consented) {
                features.forEach { feature ->
                    stopFeatureSession(context, feature.tag, StopReason.USER_DEACTIVATED)
                }
            }
            if (!consented && hasPendingUsage()) {
                // On revocation, pending usage is sent off the calling thread on the IO
                // dispatcher.
                scope.launch(Dispatchers.IO) { syncPendingUsage(context) }
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "setConsentForAllFeatures error: ${e.message}")
        }
    }

    fun getMetadata(featureTag: String): FeatureMetadata? {
        // A feature matches on its exact tag or when both tags normalize to the same form; the
        // first match in list order wins.
        val canonical = UnifiedBillingEngine.normalizeTag(featureTag)
        return getEffectiveFeatures()
            .firstOrNull { feature ->
                feature.tag == featureTag || UnifiedBillingEngine.normalizeTag(feature.tag) == canonical
            }
            ?.let { feature ->
                val rate = getRate(feature.tag)
                // rate and baseRate both take the getRate value, replacing whatever the stored
                // entry held.
                feature.copy(rate = rate, baseRate = rate)
            }
    }

    fun getAllFeatures(): List<FeatureMetadata> {
        return getEffectiveFeatures().map {
            val rate = getRate(it.tag)
            it.copy(rate = rate, baseRate = rate)
        }
    }

    // Keeps the stored activation time only if it is set and not after the stop time
    fun resolveStoppedServiceActivatedAt(storedActivatedAt: Long, stopTimeMs: Long): Long {
        // For example, stored 500 with stop 1000 gives 500, while stored 0, a negative value or
        // 1500 all give 0.
        if (storedActivatedAt in 1L..stopTimeMs) return storedActivatedAt
        return 0L
    }

    /**
     * Pairs a feature tag with its minutes, action count and duration in seconds for one entry of
     * a usage batch.
     */
    private data class BatchItem(
        val featureTag: String,
        val minutes: Int,
        val actions: Int,
        val durationSeconds: Int
    )

    /**
     * What the caller should do after a usage batch is sent.
     */
    data class BatchOutcomeDecision(
        val latchesPaymentLock: Boolean,
        val keepsPendingUsage: Boolean,
        val asksMasterForFigures: Boolean
    )
}
