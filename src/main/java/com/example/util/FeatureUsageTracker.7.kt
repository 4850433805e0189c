/*
 * Keeps one process-wide record of metered feature sessions and reports usage and on/off state to
 * billing. Live sessions sit in activeSessions, keyed by feature tag. Start, pause, resume and
 * stop change that map and then call syncState. Stop paths then flush pending usage and sync
 * billing on a background coroutine scope. Whether each tag is active is saved in encrypted
 * preferences and mirrored in an LRU cache. Reads try the cache first, then disk, then the
 * wallet's cloud snapshot, and shutdown rebuilds the scope so later calls can still launch work.
 */
package com.example.util

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

object FeatureUsageTracker {

    /**
     * Only USER_DEACTIVATED is checked in this file, and it only decides the privacy flag written
     * to the stop log.
     */
    enum class StopReason {
        USER_DEACTIVATED, BILLING_LOCK, CRASH_RECOVERY, CLOUD_RECONCILE
    }

    // ── Dynamic Background Async Dispatchers ──
    private var trackerJob = SupervisorJob()
    /**
     * Launches that pass Dispatchers.IO change only the dispatcher; they stay children of
     * trackerJob, so cancelAll still reaches them. Because the job is a SupervisorJob, one failing
     * launch does not cancel its siblings. Both fields are var because shutdown replaces them.
     */
    private var scope = CoroutineScope(trackerJob + Dispatchers.Default)

    // ── Active Session Runtime Map ──
    // Lock-stable: mutated via compute/remove/clear only (ConcurrentHashMap)
    internal val activeSessions = ConcurrentHashMap<String, FeatureSessionInfo>()

    // Local per-feature accumulators
    private val pendingUsage = ConcurrentHashMap<String, PendingUsage>()


    // ── Unified BG Timer Execution ──
    fun toggleFeaturePause(context: Context, featureTag: String): Boolean {
        // Returns true when the feature ends up running (newly started or resumed) and false when
        // this call paused it, e.g. running then false, paused then true, absent then true.
        val info = activeSessions[featureTag]
        if (info == null) {
            startFeatureSession(context, featureTag)
            return true
        } else {
            if (info.isPaused) {
                resumeFeatureSession(featureTag, context)
                return true
            } else {
                pauseFeatureSession(featureTag, context)
                return false
            }
        }
    }

    /**
     * The guards run in order (billing allowed, user consent, not a free basic feature); any
     * failure returns false and leaves activeSessions untouched.
     */
    fun ensureMeteringActive(context: Context, featureTag: String, source: String = "Screen Entry"): Boolean {
        if (!ComputeBillingManager.isPremiumFeatureAllowed(context)) return false
        if (!hasUserConsented(context, featureTag)) return false
        if (isFreeBasicFeature(featureTag)) return false

        val info = activeSessions[featureTag]
        // A paused session is handed to startFeatureSession with an Auto-Recovery label, not to
        // resumeFeatureSession; true means a start was requested here.
        val needsAutoStart = info == null || info.isPaused
        if (needsAutoStart) {
            startFeatureSession(context, featureTag, "Auto-Recovery: $source")
            return true
        }
        return false
    }

    /**
     * Removal and syncState run on the caller's thread, so isFeatureRunning is false as soon as
     * this returns; the flush and the billing sync happen later in the coroutine.
     */
    fun stopFeatureSession(
        context: Context,
        featureTag: String,
        reason: StopReason = StopReason.USER_DEACTIVATED
    ) {
        activeSessions.remove(featureTag)
        syncState()

        stopLocalMeter(context, featureTag)

        scope.launch(Dispatchers.IO) {
            // Computed only for USER_DEACTIVATED stops and used only in the log line below.
            val privacyDeletionRequested = reason == StopReason.USER_DEACTIVATED &&
                PrivacyDataManager.isCaptureDisabled(context, featureTag)
            android.util.Log.d(
                "FeatureUsageTracker",
                "feature stopped feature=$featureTag retention=USER_REQUESTED privacySafeStopped=$privacyDeletionRequested"
            )

            // Route any locally accumulated minutes + actions to the central cycle ledger
            flushPendingUsage(context, force = true)

            // ANDROID_ID can come back null, so the fixed fallback string keeps the billing sync
            // supplied with a device id.
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            // The billing sync is queued only when BACKEND_URL is non-blank, but the two log lines
            // after it are written either way.
            if (com.example.BuildConfig.BACKEND_URL.isNotBlank()) {
                CloudQueueManager.queueOperation("STOP_SERVICES") {
                    ComputeBillingManager.syncBillingState(context, deviceId)
                }
            }
            android.util.Log.d(
                "FeatureUsageTracker",
                "cloud sync attempted feature=$featureTag retention=USER_REQUESTED"
            )
            android.util.Log.d(
                "FeatureUsageTracker",
                "stop event queued feature=$featureTag retention=USER_REQUESTED"
            )
        }
    }

    // Instant actions
    fun trackInstantAction(context: Context, featureTag: String, remarks: String = "") {
        // Free basic features are neither charged nor synced.
        if (isFreeBasicFeature(featureTag)) return

        // The single action is charged on the caller's thread before the coroutine is launched, so
        // the charge finishes before the forced flush starts.
        chargeAction(context, featureTag, 1, remarks)

        // Runs on Dispatchers.Default, whereas the stop paths switch to IO.
        scope.launch {
            flushPendingUsage(context, force = true)

            val linkedDeviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            ComputeBillingManager.syncBillingState(context, linkedDeviceId)
        }
    }

    fun activateAllFeatures(context: Context) {
        // The server batch activation runs first, then each builtin feature gets consent, a
        // persisted active flag and, if it has no session yet, a local meter.
        scope.launch(Dispatchers.IO) {
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            android.util.Log.d("FeatureUsageTracker", "Dispatching BATCH activation to server for ALL features...")
            ComputeBillingManager.activateAllFeatures(context, deviceId)

            // Actively initialize tracking, save consent, and persist active state
            for (builtinFeature in BuiltinFeatures.list) {
                // canonicalTagFor may return null; falling back to the raw id means every builtin
                // feature still gets consent and state written.
                val canonicalTag = canonicalTagFor(builtinFeature.id) ?: builtinFeature.id
                setUserConsent(context, canonicalTag, true)
                persistActiveModuleState(context, canonicalTag, true)
                if (!isFeatureRunning(canonicalTag)) {
                    startLocalMeter(context, canonicalTag, "Premium Full-Bundle Activation")
                }
            }
        }
    }

    fun pauseAllFeatures() {
        // Only flips flags, with no per-feature pause call; after this, getActiveSessionSeconds
        // returns the stored totalElapsedSeconds for every session.
        activeSessions.values.forEach { info -> info.isPaused = true }
        syncState()
    }

    fun resumeAllFeatures(context: Context? = null) {
        if (context != null) {
            // The keys are copied into a list so the loop walks a snapshot even if
            // resumeFeatureSession changes the map.
            val tags = activeSessions.keys.toList()
            for (tag in tags) {
                resumeFeatureSession(tag, context)
            }
        } else {
            // Without a context only the flags change, so no per-feature resume logic runs.
            activeSessions.values.forEach { info -> info.isPaused = false }
            syncState()
        }
    }

    fun syncAllActiveServicesToCloud(context: Context) {
        scope.launch {
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            ComputeBillingManager.syncBillingState(context, deviceId)
        }
    }

    fun stopAllFeatures(context: Context) {
        // Order inside the coroutine: server batch stop, persist false for each builtin, clear
        // sessions, syncState, then flush. Unlike stopFeatureSession, the sessions stay visible
        // until this coroutine reaches the clear.
        scope.launch(Dispatchers.IO) {
            val deviceId = android.provider.Settings.Secure.getString(
                context.applicationContext.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "local_dev_hardware"

            android.util.Log.d("FeatureUsageTracker", "Dispatching BATCH deactivation to server for ALL features...")
            ComputeBillingManager.stopAllFeatures(context, deviceId)

            for (builtinFeature in BuiltinFeatures.list) {
                val canonicalTag = canonicalTagFor(builtinFeature.id) ?: builtinFeature.id
                persistActiveModuleState(context, canonicalTag, false)
            }

            activeSessions.clear()
            syncState()

            // Reconcile any pending offline actions into the central cycle ledger
            flushPendingUsage(context, force = true)
        }
    }

    fun cancelAll() {
        activeSessions.clear()
        // cancelChildren stops pending launches but keeps trackerJob alive, so scope can still
        // launch new work afterwards.
        trackerJob.cancelChildren()
        syncState()
    }

    fun shutdown() {
        cancelAll()
        // A cancelled job makes every later launch on its scope a no-op, so a fresh job and scope
        // are built straight after cancelling.
        trackerJob.cancel()
        // Reset for possible restart
        trackerJob = SupervisorJob()
        scope = CoroutineScope(trackerJob + Dispatchers.Default)
    }

    fun isFeatureActive(featureTag: String): Boolean {
        val info = activeSessions[featureTag]
        // Unlike isFeatureRunning, a paused session counts as not active here.
        return info != null && !info.isPaused
    }

    fun isFeatureRunning(featureTag: String): Boolean {
        return activeSessions.containsKey(featureTag)
    }

    fun getActiveSessionSeconds(featureTag: String): Long {
        val info = activeSessions[featureTag] ?: return 0L
        return if (info.isPaused) {
            info.totalElapsedSeconds
        } else {
            val now = SystemClock.elapsedRealtime()
            // Example: totalElapsedSeconds 120, lastRealtimeMark 10000 ms, now 15500 ms gives
            // 5500/1000 = 5, so the result is 125. Integer division drops partial seconds, and
            // coerceAtLeast(0) keeps a mark later than now from subtracting time.
            val elapsedDiff = ((now - info.lastRealtimeMark) / 1000L).coerceAtLeast(0L)
            info.totalElapsedSeconds + elapsedDiff
        }
    }

    fun formatSeconds(totalSeconds: Long): String {
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        // Example: 3725 gives h=1, m=2, s=5 and "01:02:05"; 125 gives "02:05". Locale.US keeps the
        // digits ASCII.
        return if (h > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    // LRU cache for active feature lookups, bounded by an approximate byte weight per entry
    internal val activeFeaturesCache = ByteBoundedLruCache<String, Boolean>(
        maxWeightBytes = 64L * 1024L, // 64 KB budget
        weigher = { key, _ -> (key.length + 1).toLong() }
    )

    fun persistActiveModuleState(context: Context, featureTag: String, isActive: Boolean) {
        // The cache is written before disk, so in-memory reads see the new value even if the
        // encrypted prefs throw; that exception is logged and swallowed. The disk key is "active_"
        // plus the raw tag.
        activeFeaturesCache[featureTag] = isActive
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
            prefs.edit().putBoolean("active_$featureTag", isActive).apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    fun isModuleActiveOrConsented(context: Context, featureTag: String): Boolean {
        // Check in-memory cache first (LRU-aware)
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        // The raw tag is tried before the normalized one. A cached false returns false at once and
        // never reaches the cloud check.
        val cached = activeFeaturesCache[featureTag] ?: activeFeaturesCache[normalized]
        if (cached != null) return cached

        // Fallback to secure disk state
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
            // contains() tells an absent key apart from a stored false. A disk hit is cached under
            // whichever key matched, raw or normalized.
            if (prefs.contains("active_$featureTag")) {
                val active = prefs.getBoolean("active_$featureTag", false)
                activeFeaturesCache[featureTag] = active
                return active
            }
            if (prefs.contains("active_$normalized")) {
                val active = prefs.getBoolean("active_$normalized", false)
                activeFeaturesCache[normalized] = active
                return active
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
        // On-demand cloud resolver — checks cache then falls back to the full cloud snapshot
        return isFeatureActiveInCloud(context, featureTag)
    }

    @Deprecated(
        message = "Unsafe: does not wait for auth. Migrate to safeRestoreActiveSessions.",
        replaceWith = ReplaceWith("safeRestoreActiveSessions(context, retryOnAuthFail = true)")
    )
    /**
     * Delegates with retryOnAuthFail = false, so an empty wallet is not refreshed before
     * restoring.
     */
    fun restoreActiveSessions(context: Context) {
        safeRestoreActiveSessions(context, false)
    }

    fun restoreCloudActiveServices(context: Context, tags: List<String>) {
        if (tags.isEmpty()) return
        val appContext = context.applicationContext
        // distinct() saves and checks each tag only once, however often it appears in the list.
        val activeTags = tags.distinct()
        for (tag in activeTags) {
            persistActiveModuleState(appContext, tag, true)
            if (!isFeatureRunning(tag)) {
                val canonicalTag = canonicalTagFor(tag)
                val pending = canonicalTag?.let { pendingUsage[it] }
                // Every tag is saved as active, but a local meter starts only when the tag has no
                // session and its canonical pending record is running or holds minutes or actions.
                // A tag with no canonical form is saved but never metered.
                if (pending != null && (pending.running || pending.minutes > 0 || pending.actions > 0)) {
                    startLocalMeter(appContext, tag, "Restored from Cloud")
                }
            }
        }
    }

    fun safeRestoreActiveSessions(context: Context, retryOnAuthFail: Boolean = true) {
        scope.launch {
            var services = ComputeBillingManager.walletState.value.billingCycle.services
            // At most one sync is attempted, and only when the services map is empty; the map is
            // read again afterwards because syncState may have replaced the wallet.
            if (services.isEmpty() && retryOnAuthFail) {
                // Wallet not loaded yet: refresh the billing state once before restoring
                val deviceId = android.provider.Settings.Secure.getString(
                    context.applicationContext.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                ) ?: "local_dev_hardware"
                ComputeBillingManager.syncBillingState(context, deviceId)
                services = ComputeBillingManager.walletState.value.billingCycle.services
            }
            // Only services whose state is ACTIVE, in any letter case, are restored.
            val activeTags = services.filterValues { it.equals("ACTIVE", ignoreCase = true) }.keys.toList()
            restoreCloudActiveServices(context, activeTags)
        }
    }

    fun areAllFeaturesActive(context: Context? = null): Boolean {
        val effectiveFeatures = getEffectiveFeatures()
        // An empty feature list returns false, so all() over an empty list cannot report true.
        if (effectiveFeatures.isEmpty()) return false
        return if (context != null) {
            effectiveFeatures.all { isModuleActiveOrConsented(context, it.tag) }
        } else {
            effectiveFeatures.all { isFeatureActive(it.tag) }
        }
    }

    fun getActiveFeaturesCount(context: Context? = null): Int {
        val effectiveFeatures = getEffectiveFeatures()
        if (context != null) {
            return effectiveFeatures.count { isModuleActiveOrConsented(context, it.tag) }
        }
        // Without a context this counts every unpaused session, including tags outside
        // getEffectiveFeatures.
        return activeSessions.values.count { !it.isPaused }
    }

    fun isFeatureActiveInCloud(context: Context, featureTag: String): Boolean {
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        // True if either tag is cached true, the cloud state is ACTIVE, or any itemized billing
        // line has the same normalized tag, whatever state the service itself shows.
        return activeFeaturesCache[featureTag] == true || activeFeaturesCache[normalized] == true ||
            isCloudFeatureActive(featureTag) ||
            ComputeBillingManager.walletState.value.billingCycle.itemizedBreakdown.any {
                UnifiedBillingEngine.normalizeTag(it.featureTag) == normalized
            }
    }

    // Looks up the cloud state by exact tag, then normalized tag, then any entry whose key normalizes to it
    fun cloudServiceState(featureTag: String): String? {
        val services = ComputeBillingManager.walletState.value.billingCycle.services
        // An empty services map returns null without normalizing. The last step returns the first
        // match in the map's iteration order.
        if (services.isEmpty()) return null
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        return services[featureTag]
            ?: services[normalized]
            ?: services.entries.firstOrNull { UnifiedBillingEngine.normalizeTag(it.key) == normalized }?.value
    }

    fun isCloudFeatureActive(featureTag: String): Boolean {
        // A tag with no cloud state counts as inactive.
        val state = cloudServiceState(featureTag) ?: return false
        return state.equals("ACTIVE", ignoreCase = true)
    }
}
