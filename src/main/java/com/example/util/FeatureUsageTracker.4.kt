/*
 * Meters feature usage in memory and settles it with ComputeBillingManager. Timed meters build up
 * seconds and whole minutes in pendingUsage, and chargeAction adds action counts there. Each
 * change is saved, and the background ticker is kept running. Separately, activeSessions records
 * sessions by the tag as passed in, and syncState copies them into state flows. flushPendingUsage
 * banks running time and sends one batch, then settles all of it, part of it or none of it. Only
 * one flush runs at a time because of the flushInFlight flag.
 */
package com.example.util

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks how long and how often features are used, and settles that usage with billing.
 */
object FeatureUsageTracker {
    /**
     * SupervisorJob keeps a failing ticker or flush coroutine from cancelling the other jobs
     * launched on this scope.
     */
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob().also { trackerJob = it } + Dispatchers.Default)

    // Active sessions, keyed by the feature tag they were started with
    internal val activeSessions = ConcurrentHashMap<String, FeatureSessionInfo>()
    /**
     * Holds the last snapshot of activeSessions and is written only by syncState.
     */
    private val _sessionsFlow = MutableStateFlow<Map<String, FeatureSessionInfo>>(emptyMap())


    private val _isAnyFeatureActive = MutableStateFlow(false)

    private val _sessionSummaryFlow = MutableStateFlow(SessionSummary())

    internal fun syncState() {
        // Take one snapshot so every flow is built from the same sessions
        val snapshot = activeSessions.toMap()
        _sessionsFlow.value = snapshot

        // A session counts as running only when it is not paused, so a set of sessions that are
        // all paused gives isAny false.
        val running = snapshot.values.count { !it.isPaused }
        val paused = snapshot.values.count { it.isPaused }
        val tags = snapshot.keys
        val isAny = running > 0

        _isAnyFeatureActive.value = isAny

        // Only publish a new summary when its values actually changed
        val current = _sessionSummaryFlow.value
        // isAny follows from running, so it needs no check of its own. For example, one running
        // and one paused session publish SessionSummary(1, 1, both tags, true).
        if (current.runningCount != running || current.pausedCount != paused || current.activeTags != tags) {
            _sessionSummaryFlow.value = SessionSummary(running, paused, tags, isAny)
        }
    }

    /**
     * Keyed by the canonical tag, while activeSessions is keyed by the raw featureTag.
     */
    private val pendingUsage = ConcurrentHashMap<String, PendingUsage>()

    /**
     * Starts a feature's local meter and records a session for it, unless the feature
     * is free or accrual is suspended.
     */
    fun startLocalMeter(context: Context, featureTag: String, remarks: String = "") {
        // A tag without a canonical form is never metered.
        val tag = canonicalTagFor(featureTag) ?: return
        // The basic calling features are free, so a clock never runs on them.
        if (isFreeBasicFeature(tag)) {
            SafeLog.i("FeatureUsageTracker", "The basic calling features are free and are never metered")
            return
        }
        // No new clock starts while accrual is suspended.
        if (accrualSuspended) return
        // One timestamp serves as the meter's runningSinceMs and as the session's start time.
        val startAt = System.currentTimeMillis()
        val existing = pendingUsage[tag]
        // A meter that is already running is left as it is, so a second start does not reset
        // runningSinceMs or drop time. Blank remarks keep the earlier remarks.
        if (existing == null || !existing.running) {
            val base = existing ?: PendingUsage(tag)
            pendingUsage[tag] = base.copy(
                running = true,
                remarks = if (remarks.isBlank()) existing?.remarks ?: "" else remarks,
                runningSinceMs = startAt
            )
        }
        // Record a session for this feature if it has none yet.
        if (!activeSessions.containsKey(featureTag)) {
            // The new session's minute fields start from minutes already banked for this tag, or
            // 0.
            val minutes = existing?.minutes ?: 0
            activeSessions[featureTag] = FeatureSessionInfo(
                featureTag,
                startAt,
                0L,
                minutes,
                minutes,
                false,
                SystemClock.elapsedRealtime()
            )
            // Flows are republished only when a session was actually added.
            syncState()
        }
        persistPendingUsage(context)
        ensureTickerRunning(context)
    }
    /**
     * Stops a feature's local meter. When this is the last running meter, the pending
     * usage is flushed to billing.
     */
    fun stopLocalMeter(context: Context, featureTag: String) {
        // Stopping a tag that has no entry, or whose meter is not running, does nothing.
        val tag = canonicalTagFor(featureTag) ?: return
        val entry = pendingUsage[tag] ?: return
        if (entry.running) {
            // Time is settled up to now before running is cleared, so the last seconds are kept.
            // Any leftover runSeconds under 60 stay in the entry for the next run.
            val banked = settleRun(entry, System.currentTimeMillis())
            pendingUsage[tag] = banked.copy(running = false, runningSinceMs = 0L)
            activeSessions.remove(featureTag)
            syncState()
            persistPendingUsage(context)
            // The flush runs on the tracker's scope, not on the caller's thread.
            if (!hasRunningMeters() && hasPendingUsage()) {
                // No meter is running any more, so whatever has built up is sent now.
                scope.launch(Dispatchers.IO) {
                    flushAfterStop(context)
                }
            }
        }
    }

    /**
     * Adds finished work to this feature's pending usage. This is only a local counter
     * until its batch is accepted.
     */
    fun chargeAction(context: Context, featureTag: String, actionCount: Int = 1, remarks: String = "") {
        // Zero or negative counts are ignored.
        if (actionCount <= 0) return
        val tag = canonicalTagFor(featureTag) ?: return
        // The basic calling features never reach pendingUsage.
        if (isFreeBasicFeature(tag)) {
            SafeLog.i("FeatureUsageTracker", "The basic calling features are free and are never metered")
            return
        }
        val existing = pendingUsage[tag]
        val base = existing ?: PendingUsage(tag)
        // For example, 3 pending actions plus an actionCount of 2 store 5.
        val next = (existing?.actions ?: 0) + actionCount
        pendingUsage[tag] = base.copy(
            actions = next,
            remarks = if (remarks.isBlank()) existing?.remarks ?: "" else remarks
        )
        persistPendingUsage(context)
        ensureTickerRunning(context)
    }

    /**
     * Sends the pending usage to billing as one batch and settles what was charged.
     * Returns true once nothing from the batch is still owed.
     */
    suspend fun flushPendingUsage(context: Context): Boolean {
        val ctx = context.applicationContext
        // A second call made while a flush is running returns false at once without waiting. The
        // finally block clears the flag.
        if (flushInFlight) return false
        flushInFlight = true
        return try {
            // Banking first makes the batch include running time up to this moment.
            bankRunningMeters(ctx)
            // An earlier batch that is still owed is resent before a new one is frozen. If there
            // is nothing to freeze, the call returns true.
            val batch = inFlightBatch ?: freezeBatch(ctx) ?: return true
            if (batch.items.isEmpty()) return true

            val units = batch.items.map {
                ComputeBillingManager.BillingUnit(it.featureTag, it.minutes, it.durationSeconds, it.actions)
            }
            ComputeBillingManager.deductComputeBatch(ctx, units, batch.prefix)
            // The outcome is read from lastBatchOutcome after the call and may be null.
            val outcome = ComputeBillingManager.lastBatchOutcome.value

            val plan = decideBatchSettlement(batch.items.map { it.featureTag }, outcome)

            // While metering is paused, the batch is neither settled nor marked refused.
            if (outcome?.isMeteringPaused == true) {
                SafeLog.i("FeatureUsageTracker", "The metering is paused, so the batch was not sent and the pending usage is kept")
                return false
            }

            if (plan.isAuthFailure) {
                // The master refused the session itself; the batch stays owed.
                markBatchRefused(ctx, batch, plan.settledTags)
                SafeLog.w(
                    "FeatureUsageTracker",
                    "The master refused this session, so the batch stays owed and the meter keeps running"
                )
                return false
            }

            // Only a fully accepted batch resets lastFlushAtMs and resumes accrual directly.
            if (plan.isWholeBatchAccepted) {
                settleBatch(ctx, batch)
                lastFlushAtMs = System.currentTimeMillis()
                resumeAccrual(ctx)
                applyPaymentHold(ctx, plan)
                return true
            }

            // Items that were charged are settled before the rest of the batch is looked at.
            if (plan.settledTags.isNotEmpty()) {
                settleChargedItems(ctx, batch, plan.settledTags)
                SafeLog.i("FeatureUsageTracker", "The master charged part of the batch, and the rest is still owed")
            }

            val retainedFrozenBatch = keepOnlyTheWorkThatIsStillOwed(ctx, batch, plan)
            // When the partial charges left nothing owed, the in-flight batch is cleared and the
            // call ends as a success.
            if (retainedFrozenBatch.items.isEmpty()) {
                inFlightBatch = null
                persistPendingUsage(ctx)
                lastFlushAtMs = System.currentTimeMillis()
                resumeAccrual(ctx)
                applyPaymentHold(ctx, plan)
                return true
            }

            // Whatever is still owed is kept as the refused batch, and the call reports failure.
            markBatchRefused(ctx, retainedFrozenBatch, plan.settledTags)
            handleUnpaidBatch(ctx, plan)
            false
        } catch (e: Exception) {
            // Any exception ends the call with false and tells the user that nothing was charged.
            SafeLog.w("FeatureUsageTracker", "The batch could not be sent: ${e.message}")
            ComputeBillingManager.publishBillingNotice(
                "We couldn't send your latest usage to your account, so " +
                    "nothing has been charged. It will be sent again shortly."
            )
            false
        } finally {
            flushInFlight = false
        }
    }

    @Volatile
    private var backgroundFlushJob: Job? = null
    /**
     * This field is not volatile. ensureTickerRunning checks isActive as well as the flag, so a
     * finished job lets the ticker start again.
     */
    private var tickerJob: Job? = null

    // Ticker state. Marked @Volatile to ensure JVM/Android visibility across threads.
    @Volatile
    private var isTickerRunning = false
    /**
     * 0 means no flush time is recorded yet. ensureTickerRunning sets it to the current time.
     */
    @Volatile
    internal var lastFlushAtMs = 0L

    @Volatile
    private var flushInFlight = false
    /**
     * Blocks only new clocks in startLocalMeter. resumeAccrual runs after a successful flush.
     */
    @Volatile
    private var accrualSuspended = false
    /**
     * A frozen batch that has not been fully settled. The next flush resends it before freezing
     * new usage.
     */
    @Volatile
    private var inFlightBatch: InFlightBatch? = null
    /**
     * Called when the app moves to background.
     */
    fun onAppBackground(context: Context) {
        val ctx = context.applicationContext
        // Cancelling the previous job keeps at most one background flush running.
        backgroundFlushJob?.cancel()
        backgroundFlushJob = scope.launch(Dispatchers.IO) {
            flushOnBackground(ctx)
        }
    }

    /**
     * Called when the app returns to foreground. Restores any pending usage and resumes the ticker.
     */
    fun onAppForeground(context: Context) {
        val ctx = context.applicationContext
        // Returning to the foreground cancels a background flush that is still running.
        backgroundFlushJob?.cancel()
        restorePendingUsage(ctx)
        // The ticker restarts only when something is pending or a meter is running.
        if (hasPendingUsage() || hasRunningMeters()) {
            ensureTickerRunning(ctx)
        }
    }

    /**
     * Starts the ticker unless it is already running.
     */
    fun ensureTickerRunning(context: Context) {
        if (isTickerRunning && tickerJob?.isActive == true) return
        isTickerRunning = true
        // The ticker only ever holds the application context.
        val ctx = context.applicationContext
        if (lastFlushAtMs == 0L) lastFlushAtMs = System.currentTimeMillis()
        tickerJob = scope.launch(Dispatchers.IO) {
            runTicker(ctx)
        }
    }

    /**
     * Settles the time of every running meter up to now, and saves the pending usage
     * when anything changed.
     */
    internal fun bankRunningMeters(context: Context) {
        val now = System.currentTimeMillis()
        var changed = false
        // A ConcurrentHashMap can be written to while it is being iterated, so entries are
        // replaced in the loop.
        for ((tag, entry) in pendingUsage) {
            if (entry.running) {
                val banked = settleRun(entry, now)
                // Only changed entries are written, and the state is saved only when at least one
                // changed.
                if (banked != entry) {
                    pendingUsage[tag] = banked
                    changed = true
                }
            }
        }
        if (changed) persistPendingUsage(context)
    }

    /**
     * Counts the seconds a meter has run since it last checked in, and moves every
     * whole billable minute the sub-minute time has covered into the minutes total. The
     * part of a minute that has not elapsed yet is kept, so time is counted once and
     * never lost between checks.
     */
    private fun settleRun(entry: PendingUsage, now: Long): PendingUsage {
        // A stopped meter is returned unchanged.
        if (!entry.running) return entry
        // A run without a start time has no elapsed seconds.
        val elapsedSeconds = if (entry.runningSinceMs > 0L) {
            ((now - entry.runningSinceMs) / 1000L).coerceAtLeast(0L)
        } else {
            0L
        }
        // With no whole second elapsed, runningSinceMs stays where it was, so fractions of a
        // second add up until they make a full second.
        val withSeconds = if (elapsedSeconds > 0L) {
            entry.copy(
                durationSeconds = entry.durationSeconds + elapsedSeconds.toInt(),
                runSeconds = entry.runSeconds + elapsedSeconds.toInt(),
                runningSinceMs = now
            )
        } else {
            entry
        }
        // For example, runSeconds 50 plus 75 elapsed gives 125, so 2 minutes are added and 5
        // seconds are kept. durationSeconds keeps the full total.
        val wholeMinutes = withSeconds.runSeconds / 60
        if (wholeMinutes <= 0) return withSeconds
        return withSeconds.copy(
            minutes = withSeconds.minutes + wholeMinutes,
            runSeconds = withSeconds.runSeconds - wholeMinutes * 60
        )
    }
}
