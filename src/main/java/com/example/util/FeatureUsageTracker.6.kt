/*
 * Meters paid feature usage in two layers: activeSessions holds a session mark per tag exactly as
 * callers pass it, and pendingUsage holds minute, action and duration buckets keyed by the
 * canonical tag from canonicalTagFor. Starting a session builds a mark from the wallet's
 * billing-cycle snapshot, opens the local meter, then runs the rest of the start work on an IO
 * coroutine. Pause and resume flip the mark, then settle or reopen the run on the matching bucket.
 * The buckets, the suspension flag and any in-flight batch are saved as one JSON document.
 * restorePendingUsage reads that document back once per process and sums restored counts into any
 * live bucket with the same tag.
 */
package com.example.util

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object FeatureUsageTracker {

    /**
     * SupervisorJob keeps one failed launched job from cancelling the others; every launch below
     * overrides Default with Dispatchers.IO.
     */
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob().also { trackerJob = it } + Dispatchers.Default)
    /**
     * Keys are the raw tags callers pass, not normalized ones, so one feature under two spellings
     * gets two marks.
     */
    internal val activeSessions = ConcurrentHashMap<String, FeatureSessionInfo>()
    private val pendingUsage = ConcurrentHashMap<String, PendingUsage>()
    /**
     * Only buckets with a nonzero minute or action count appear, so a running bucket with zero
     * counts is left out; a bucket with 2 minutes and 0 actions is included.
     */
    internal fun pendingUsageSnapshot(): Map<String, PendingUsageCount> {
        return pendingUsage.values
            .filter { it.minutes > 0 || it.actions > 0 }
            .associate { it.featureTag to PendingUsageCount(it.featureTag, it.minutes, it.actions) }
    }

    internal fun hasPendingUsage(): Boolean {
        return pendingUsage.values.any { it.minutes > 0 || it.actions > 0 }
    }

    /**
     * This checks the running flag alone, so it can be true while hasPendingUsage is false.
     */
    internal fun hasRunningMeters(): Boolean {
        return pendingUsage.values.any { it.running }
    }

    // [pendingUsageRestored] gates the one-time restore from disk; [accrualSuspended] and [inFlightBatch] are saved and
    // restored together with the pending usage.
    @Volatile
    private var pendingUsageRestored = false

    @Volatile
    private var accrualSuspended = false

    @Volatile
    private var inFlightBatch: InFlightBatch? = null

    /**
     * Restores usage state saved before a process death: the per-feature buckets, the suspension flag, and any in-flight
     * batch. Restored buckets come back with no open run.
     */
    @Synchronized
    fun restorePendingUsage(context: Context) {
        // The flag is set only after a full read or when nothing is stored; an exception leaves it
        // false, so a later call tries again.
        if (pendingUsageRestored) return
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_pending_usage_prefs")
            val serialized = prefs.getString("pending_usage_json", null) ?: run {
                pendingUsageRestored = true
                return
            }
            if (serialized.isBlank()) {
                pendingUsageRestored = true
                return
            }
            val root = JSONObject(serialized)
            // This can only set the flag; a true flag already in memory is never cleared by the
            // restore.
            if (root.optBoolean("suspended", false)) accrualSuspended = true
            val obj = root.optJSONObject("usage")
            if (obj != null) {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val rawTag = keys.next()
                    // Entries whose tag is not recognized are dropped.
                    val featureTag = canonicalTagFor(rawTag) ?: continue
                    val item = obj.getJSONObject(rawTag)
                    val restored = PendingUsage(
                        featureTag = featureTag,
                        minutes = item.optInt("minutes", 0),
                        actions = item.optInt("actions", 0),
                        durationSeconds = item.optInt("durationSeconds", 0),
                        runSeconds = item.optInt("runSeconds", 0),
                        running = false,
                        remarks = item.optString("remarks", "")
                    )
                    // The live map may already hold an entry for the same tag; merge rather than replace it.
                    val existing = pendingUsage[featureTag]
                    // For example, a live bucket of 3 minutes merged with a restored one of 2
                    // gives 5.
                    pendingUsage[featureTag] = if (existing == null) restored else mergePendingUsage(existing, restored)
                }
            }
            val batchObj = root.optJSONObject("batch")
            // A batch already in memory takes priority, and the saved one is ignored.
            if (batchObj != null && inFlightBatch == null) {
                val prefix = batchObj.optString("prefix", "")
                val items = mutableListOf<BatchItem>()
                val itemsArray = batchObj.optJSONArray("items")
                if (itemsArray != null) {
                    for (i in 0 until itemsArray.length()) {
                        val itemObj = itemsArray.getJSONObject(i)
                        items.add(
                            BatchItem(
                                featureTag = itemObj.optString("featureTag", ""),
                                minutes = itemObj.optInt("minutes", 0),
                                actions = itemObj.optInt("actions", 0),
                                durationSeconds = itemObj.optInt("durationSeconds", 0)
                            )
                        )
                    }
                }
                // A batch with a blank prefix or no items is dropped rather than restored.
                if (prefix.isNotBlank() && items.isNotEmpty()) {
                    val attempts = batchObj.optInt("attempts", 0)
                    inFlightBatch = InFlightBatch(prefix, items, attempts)
                }
            }
            pendingUsageRestored = true
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    /** Field-wise sum of two buckets (used when a restore meets an already-live map entry for the same tag). */
    private fun mergePendingUsage(first: PendingUsage, second: PendingUsage): PendingUsage {
        // copy keeps every other field, runStartedAt included, from first; remarks come from
        // second only when first's are blank.
        return first.copy(
            minutes = first.minutes + second.minutes,
            actions = first.actions + second.actions,
            durationSeconds = first.durationSeconds + second.durationSeconds,
            runSeconds = first.runSeconds + second.runSeconds,
            running = first.running || second.running,
            remarks = first.remarks.ifBlank { second.remarks }
        )
    }

    /**
     * Writes the current bucket map, the suspension flag, and the in-flight batch to encrypted storage. Best-effort: a
     * failed write is logged and leaves the previously saved state.
     */
    private fun persistPendingUsage(context: Context) {
        // Every call writes the whole map, the flag and the batch, replacing the single stored
        // string.
        try {
            val root = JSONObject()
            root.put("suspended", accrualSuspended)
            val obj = JSONObject()
            pendingUsage.values.forEach { usage ->
                val item = JSONObject()
                item.put("minutes", usage.minutes)
                item.put("actions", usage.actions)
                item.put("durationSeconds", usage.durationSeconds)
                item.put("runSeconds", usage.runSeconds)
                item.put("running", usage.running)
                item.put("remarks", usage.remarks)
                obj.put(usage.featureTag, item)
            }
            root.put("usage", obj)
            // With no batch the "batch" key is left out, and a later restore then sets no batch.
            inFlightBatch?.let { batch ->
                val batchObj = JSONObject()
                batchObj.put("prefix", batch.prefix)
                batchObj.put("attempts", batch.attempts)
                val itemsArray = JSONArray()
                batch.items.forEach { item ->
                    val itemObj = JSONObject()
                    itemObj.put("featureTag", item.featureTag)
                    itemObj.put("minutes", item.minutes)
                    itemObj.put("actions", item.actions)
                    itemObj.put("durationSeconds", item.durationSeconds)
                    itemsArray.put(itemObj)
                }
                batchObj.put("items", itemsArray)
                root.put("batch", batchObj)
            }
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_pending_usage_prefs")
            // apply() queues the write, so this returns before the data reaches storage.
            prefs.edit().putString("pending_usage_json", root.toString()).apply()
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    private fun prepareSession(context: Context, featureTag: String, remarks: String): PreparedSession? {
        // A session that is already marked is not prepared again: a paused one is resumed, and
        // null tells startFeatureSession to skip the meter and the job.
        val active = activeSessions[featureTag]
        if (active != null) {
            if (active.isPaused) {
                resumeFeatureSession(featureTag, context)
            }
            return null
        }
        val startMillis = System.currentTimeMillis()
        
        // Resolve the canonical tag used for metadata, rate and breakdown lookups
        val normalizedFeatureTag = UnifiedBillingEngine.normalizeTag(featureTag)

        // Metadata under the canonical tag, falling back to the raw tag.
        val baseMetadata = getMetadata(normalizedFeatureTag) ?: getMetadata(featureTag)
        
        // Get baseline calculated units from the master's billing cycle snapshot
        val currentState = ComputeBillingManager.walletState.value
        // Both sides are normalized, so a breakdown row stored under a different spelling of the
        // tag still matches.
        val breakdown = currentState.billingCycle.itemizedBreakdown.find { UnifiedBillingEngine.normalizeTag(it.featureTag) == normalizedFeatureTag }

        // Without a breakdown row, a positive rate or metadata, the service has not been published and no session
        // is started.
        val masterRate = getRate(normalizedFeatureTag)
        // The start is refused only when all three are missing; any one of them is enough to go
        // on.
        if (breakdown == null && masterRate <= 0.0 && baseMetadata == null) {
            SafeLog.w("FeatureUsageTracker", "Cannot start $featureTag: the master has not published this service")
            return null
        }
        
        // Without a breakdown row the session starts from 0 minutes paid and 0.0 charged.
        val baseMinutesPaid = breakdown?.minutesUsed ?: 0
        val baseCharged = breakdown?.subtotalInr ?: 0.0

        // The restored case is detected only from the remark text, ignoring case.
        val isRestored = remarks.contains("Restored", ignoreCase = true) || remarks.contains("Recovery", ignoreCase = true)
        
        // Create the session mark with monotonic anchor (SystemClock.elapsedRealtime)
        val sessionInfo = FeatureSessionInfo(
            featureTag = featureTag,
            startedAt = startMillis,
            startedAtMs = 0L,
            baseMinutesPaid = baseMinutesPaid,
            accruedPaidSeconds = 0,
            isPaused = false,
            lastRealtimeMark = SystemClock.elapsedRealtime()
        )
        // putIfAbsent closes the gap after the check above: if another thread stored a mark in
        // between, this call loses, resumes that mark if it is paused, and returns null.
        if (activeSessions.putIfAbsent(featureTag, sessionInfo) != null) {
            val nowActive = activeSessions[featureTag]
            if (nowActive != null && nowActive.isPaused) {
                resumeFeatureSession(featureTag, context)
            }
            return null
        }
        
        // The mark is stored and synced before the ticker starts.
        syncState()
        
        ensureTickerRunning(context)
        
        // With 12 minutes paid and 3.5 charged, a restored session reads "… 12 min (₹3.50)";
        // Locale.US keeps the decimal point whatever the device locale.
        val finalRemarks = if (isRestored) {
            "Active Cloud Metered Session • $baseMinutesPaid min (₹${String.format(Locale.US, "%.2f", baseCharged)})"
        } else {
            // Caller remarks that are not blank are kept as given; only blank ones get the
            // per-minute rate text.
            remarks.ifBlank {
                "Active Cloud Metered Session • 1 min (₹${String.format(Locale.US, "%.2f", masterRate)} per minute)"
            }
        }

        return PreparedSession(
            featureTag = featureTag,
            metadata = baseMetadata,
            rate = masterRate,
            hasMasterSnapshot = breakdown != null,
            baseMinutesPaid = baseMinutesPaid,
            baseCharged = baseCharged,
            isRestored = isRestored,
            finalRemarks = finalRemarks
        )
    }

    /**
     * Returns the activation time saved for [featureTag], or the current time if none is saved or the saved one lies
     * in the future, and stores the result.
     */
    internal fun persistActivationTimestamp(context: Context, featureTag: String): Long {
        val now = System.currentTimeMillis()
        val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_active_modules_prefs")
        // A stored 0 or a time after now falls outside 1..now and is replaced by now; a valid past
        // time is kept. Either way the value is written back, so the first activation time sticks.
        return (prefs.getLong("activated_at_$featureTag", 0L).takeIf { it in 1L..now } ?: now).also {
            prefs.edit().putLong("activated_at_$featureTag", it).apply()
        }
    }

    /**
     * For example, 5 minutes, 2.5 and "x" give "Running total so far • 5 min (₹2.50) • x".
     */
    internal fun snapshotRemarks(usedMinutes: Int, usedInr: Double, detail: String): String {
        val inr = String.format(Locale.US, "%.2f", usedInr)
        return "Running total so far • $usedMinutes min (₹$inr) • $detail"
    }

    fun startFeatureSession(context: Context, featureTag: String, remarks: String = "") {
        // Free basic features never reach prepareSession, so they get no mark and no bucket.
        if (isFreeBasicFeature(featureTag)) {
            SafeLog.i("FeatureUsageTracker", "The basic calling features are free and are never metered")
            return
        }
        val prepared = prepareSession(context, featureTag, remarks) ?: return
        // The local meter opens on the caller's thread before the IO job is launched.
        startLocalMeter(context, featureTag, remarks)
        scope.launch(Dispatchers.IO) {
            startFeatureSessionJob(context, featureTag, prepared)
        }
    }

    fun switchFeatureSession(context: Context, outgoingTag: String?, incomingTag: String?, incomingRemarks: String = "") {
        if (outgoingTag == null && incomingTag == null) return
        // The application context is used because startFeatureSession hands it to a coroutine that
        // may outlive the caller.
        val appCtx = context.applicationContext

        // When both tags are equal, nothing is stopped; starting again resumes a paused mark or
        // does nothing to an active one.
        if (outgoingTag == incomingTag) {
            if (incomingTag != null) {
                startFeatureSession(appCtx, incomingTag, incomingRemarks)
            }
            return
        }

        if (outgoingTag != null) {
            stopLocalMeter(appCtx, outgoingTag)
        }
        if (incomingTag != null) {
            startFeatureSession(appCtx, incomingTag, incomingRemarks)
        }
    }

    fun pauseFeatureSession(featureTag: String, context: Context? = null) {
        // Tags with no mark are ignored, and the bucket is left untouched in that case.
        val session = activeSessions[featureTag] ?: return
        session.isPaused = true
        syncState()
        SafeLog.i("FeatureUsageTracker", "Paused metering session for $featureTag")
        val canonicalTag = canonicalTagFor(featureTag)
        if (canonicalTag != null) {
            val entry = pendingUsage[canonicalTag]
            if (entry != null && entry.running) {
                // Settle the open run so the entry stops accruing while paused.
                val settled = settleRun(entry, System.currentTimeMillis())
                pendingUsage[canonicalTag] = settled.copy(running = false, runStartedAt = 0L)
                // Without a context the bucket changes only in memory and no pause job runs.
                if (context != null) {
                    persistPendingUsage(context)
                }
            }
        }
        if (context != null) {
            scope.launch(Dispatchers.IO) {
                pauseFeatureSessionJob(featureTag, context)
            }
        }
    }

    fun resumeFeatureSession(featureTag: String, context: Context? = null) {
        val session = activeSessions[featureTag] ?: return
        session.isPaused = false
        // Resetting the realtime mark means time measured from it starts at the resume, not at the
        // pause.
        session.lastRealtimeMark = SystemClock.elapsedRealtime() // Sync drift-free anchor
        syncState()
        SafeLog.i("FeatureUsageTracker", "Resumed metering session for $featureTag")

        // Without a context only the mark is flipped: no ticker, no reopened run and no resume
        // job.
        if (context != null) {
            ensureTickerRunning(context)
            // Reopen the run on the local usage entry so it accrues for this module again.
            val canonicalTag = canonicalTagFor(featureTag)
            if (canonicalTag != null) {
                val entry = pendingUsage[canonicalTag]
                // A missing bucket is created here with zero counts, and a bucket already running
                // keeps its original start time.
                if (entry == null || !entry.running) {
                    pendingUsage[canonicalTag] = (entry ?: PendingUsage(featureTag = canonicalTag)).copy(
                        running = true,
                        runStartedAt = System.currentTimeMillis()
                    )
                    persistPendingUsage(context)
                }
            }
            scope.launch(Dispatchers.IO) {
                resumeFeatureSessionJob(featureTag, context)
            }
        }
    }

}
