/*
 * Keeps per-feature usage that has not been charged yet, freezes the owed part into one in-flight
 * batch for the billing master, and applies the master's answer back to the pending tallies. An
 * answer goes through decideBatchSettlement to become a plan. That plan drives deducting settled
 * items, narrowing or re-freezing the batch, and decidePaymentHold, which sets or clears the saved
 * payment lock and the accrual hold. pendingUsage, inFlightBatch and accrualSuspended are shared
 * state, and most changes to them are followed by persistPendingUsage. decidePaymentHold,
 * accountCannotPayFor and shouldShowPaymentLock read only their arguments, so they need no
 * Context.
 */
package com.example.util

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks feature usage as local pending tallies and settles them with the billing master in batches.
 */
object FeatureUsageTracker {

    private const val TAG = "FeatureUsageTracker"

    // Usage not yet charged, keyed by feature tag.
    private val pendingUsage = ConcurrentHashMap<String, PendingUsage>()

    // The batch currently sent to the master and awaiting its answer.
    @Volatile private var inFlightBatch: InFlightBatch? = null

    /**
     * Freezes the usage that is still owed into a new in-flight batch, leaving out the tags in [settledTags].
     * Returns null when there was nothing to freeze.
     */
    private fun freezeBatch(context: Context, settledTags: Set<String> = emptySet()): InFlightBatch? {
        // Only tallies with minutes or actions above zero count as owed, so a feature that is
        // merely running with nothing accrued is not sent. Tags the master already settled are
        // dropped so they are not charged twice.
        val owedTags = workThatMayBeMarkedAgain(
            pendingUsage.values.filter { it.minutes > 0 || it.actions > 0 }.map { it.featureTag },
            settledTags,
        ).toSet()
        // Items are sorted by feature tag, so the same pending state always gives the same item
        // order. Each item snapshots minutes, actions and duration now, and later deductions
        // subtract exactly these snapshot amounts.
        val items = pendingUsage.values
            .filter { it.featureTag in owedTags }
            .sortedBy { it.featureTag }
            .map { BatchItem(it.featureTag, it.minutes, it.actions, it.durationSeconds) }
        // With nothing owed no batch is created, and any batch already in flight stays as it was.
        if (items.isEmpty()) return null
        // Each new batch gets a fresh idempotency prefix from ComputeBillingManager.
        val batch = InFlightBatch(newBatchPrefix(), items)
        // Assigned before persistPendingUsage is called, so the persist sees the new batch.
        inFlightBatch = batch
        persistPendingUsage(context)
        return batch
    }

    /** The owed tags that the master has not already settled. */
    internal fun workThatMayBeMarkedAgain(owedTags: List<String>, settledTags: Set<String>): List<String> {
        return owedTags.filter { it !in settledTags }
    }

    /** Deducts every item of the batch from the pending usage and clears the in-flight batch. */
    private fun settleBatch(context: Context, batch: InFlightBatch) {
        for (item in batch.items) {
            // A tag removed from pending since the freeze is skipped rather than recreated.
            val usage = pendingUsage[item.featureTag] ?: continue
            // Usage accrued after the freeze stays pending, because only the snapshot is
            // subtracted. Example: pending 10 minutes and 2 actions, item 7 minutes and 3 actions,
            // leaves 3 minutes and 0 actions, since -1 is coerced to 0.
            val remaining = usage.copy(
                minutes = (usage.minutes - item.minutes).coerceAtLeast(0),
                actions = (usage.actions - item.actions).coerceAtLeast(0),
            )
            // The entry is dropped only when nothing is owed, it is not running and it has no run
            // seconds, so a running feature keeps its entry even at zero.
            if (remaining.minutes <= 0 && remaining.actions <= 0 && !remaining.running && remaining.runSeconds <= 0) {
                pendingUsage.remove(item.featureTag)
                continue
            }
            pendingUsage[item.featureTag] = remaining
        }
        // Clearing the in-flight batch lets the next freeze start a new one.
        inFlightBatch = null
        persistPendingUsage(context)
    }

    /** Counts a refusal; after three attempts the owed work is frozen into a fresh batch. */
    private fun markBatchRefused(context: Context, batch: InFlightBatch, settledTags: Set<String>) {
        // The first and second refusals keep the same batch and prefix with the counter raised,
        // and the third rebuilds it. Example: attempts 2 becomes 3, which skips the early return.
        val attempts = batch.attempts + 1
        if (attempts < 3) {
            inFlightBatch = batch.copy(attempts = attempts)
            persistPendingUsage(context)
            return
        }
        // The rebuild takes the current pending usage minus settledTags under a new prefix. If
        // nothing is owed it returns null, and the old batch stays in flight with its old attempt
        // count.
        if (freezeBatch(context, settledTags) != null) {
            SafeLog.w(TAG, "The batch was refused several times and has been prepared again")
        }
    }

    private fun newBatchPrefix(): String {
        return ComputeBillingManager.newBatchIdempotencyPrefix()
    }

    /**
     * Refreshes the billing-cycle overview first, then syncs the wallet.
     */
    private fun refreshServerFigures(context: Context) {
        ComputeBillingManager.fetchBillingCycleOverview(context, true)
        ComputeBillingManager.syncWalletFromCloud(context)
    }

    /**
     * The match ignores case and surrounding whitespace, and null or blank is never a money
     * refusal.
     */
    private fun isMoneyRefusalReason(reason: String?): Boolean {
        if (reason.isNullOrBlank()) return false
        return reason.trim().equals("INSUFFICIENT_COMPUTE_BALANCE", ignoreCase = true)
    }

    /**
     * Works out which of the sent tags the master settled, which stay owed and why, and what the answer
     * means for the payment lock.
     */
    internal fun decideBatchSettlement(
        sentTags: List<String>,
        outcome: ComputeBillingManager.BillingBatchOutcome?,
    ): BatchSettlementPlan {
        // Sent tags pass through canonicalTagFor and duplicates collapse, while tags it maps to
        // null are left out of every set in the plan.
        val sent = sentTags.mapNotNull(::canonicalTagFor).toSet()
        // With no answer at all, everything stays owed and the plan is flagged as a transport
        // failure.
        if (outcome == null) {
            return BatchSettlementPlan(
                pendingTags = sent,
                isTransportFailure = true,
            )
        }
        // Paused metering keeps everything owed but sets no failure flag.
        if (outcome.isMeteringPaused) {
            return BatchSettlementPlan(
                pendingTags = sent,
            )
        }
        if (outcome.isAuthFailure) {
            return BatchSettlementPlan(
                pendingTags = sent,
                isAuthFailure = true,
            )
        }

        // Unpriced tags count as acknowledged alongside charged ones. Example: sent {a,b,c},
        // charged {a}, unpriced {b}, not success, gives settled {a,b} and still owed {c}.
        val acknowledged = (outcome.chargedTags + outcome.unpricedTags)
            .mapNotNull(::canonicalTagFor).toSet()
        // A successful batch settles everything sent; otherwise only the tags the master acknowledged.
        val settled = if (outcome.isSuccess) sent else sent intersect acknowledged
        val stillOwed = sent - settled
        // For each owed tag the reason is its own rejection reason, else the batch reason, else
        // CHARGE_NOT_TAKEN, and blank strings fall through to the next choice.
        val reasons = stillOwed.associateWith { tag ->
            outcome.rejectionReasons[tag]?.takeIf { it.isNotBlank() }
                ?: outcome.reason.takeIf { it.isNotBlank() }
                ?: "CHARGE_NOT_TAKEN"
        }
        // Any one of the insufficient-balance flag, the batch reason or a per-tag reason equal to
        // INSUFFICIENT_COMPUTE_BALANCE marks the refusal as monetary.
        val hasMonetaryRefusal = outcome.isInsufficientBalance ||
            isMoneyRefusalReason(outcome.reason) ||
            reasons.values.any(::isMoneyRefusalReason)
        // A failed answer that names no charged or rejected tag is treated as a transport failure.
        val answered = outcome.isSuccess || outcome.isInsufficientBalance ||
            outcome.chargedTags.isNotEmpty() || outcome.rejectedTags.isNotEmpty()
        // The arguments are positional, so their order must match BatchSettlementPlan's
        // constructor. The monetary flag is passed twice and the unanswered case as !answered.
        return BatchSettlementPlan(
            settled,
            stillOwed,
            reasons,
            outcome.isSuccess && stillOwed.isEmpty(),
            hasMonetaryRefusal,
            false,
            !answered,
            hasMonetaryRefusal,
            !outcome.isSuccess,
            answered,
        )
    }

    internal fun decideBatchOutcome(
        outcome: ComputeBillingManager.BillingBatchOutcome?,
        accountCannotPay: Boolean,
    ): BatchOutcomeDecision {
        // With an empty sent list the plan's tag sets are empty, so only the outcome's flags shape
        // the result. The first value is true only when the hold decision is SET.
        val plan = decideBatchSettlement(emptyList(), outcome)
        return BatchOutcomeDecision(
            decidePaymentHold(plan, accountCannotPay, false) == PaymentHoldDecision.SET,
            plan.keepsPendingUsage,
            plan.asksMasterForFigures,
        )
    }

    /** What a batch answer does to the payment lock. */
    internal enum class PaymentHoldDecision { SET, CLEARED, UNCHANGED }

    internal fun decidePaymentHold(
        plan: BatchSettlementPlan,
        accountCannotPay: Boolean,
        accountInGoodStanding: Boolean,
    ): PaymentHoldDecision {
        // Order matters: a monetary refusal wins even over auth or transport failures, and only
        // after those are the wallet figures consulted. Example: a transport failure with
        // accountCannotPay true gives UNCHANGED.
        if (plan.isMonetaryRefusal) return PaymentHoldDecision.SET
        // An auth or transport failure says nothing about the money.
        if (plan.isAuthFailure || plan.isTransportFailure) return PaymentHoldDecision.UNCHANGED
        if (accountCannotPay) return PaymentHoldDecision.SET
        if (accountInGoodStanding) return PaymentHoldDecision.CLEARED
        return PaymentHoldDecision.UNCHANGED
    }

    private fun handleUnpaidBatch(context: Context, plan: BatchSettlementPlan) {
        // Every branch then runs applyPaymentHold with the wallet state as it stands at that call.
        if (plan.asksMasterForFigures) {
            refreshServerFigures(context)
        } else if (plan.isAuthFailure) {
            SafeLog.w(TAG, "The master refused this session, so the batch stays owed and the meter keeps running")
        } else {
            SafeLog.w(TAG, "The master could not be reached, so the batch stays owed and the meter keeps running")
        }
        applyPaymentHold(context, plan)
    }

    private fun suspendAccrual(context: Context) {
        // The in-memory hold and the saved lock are both set, and the pending tallies are kept
        // rather than discarded.
        accrualSuspended = true
        rememberPaymentLock(context)
        persistPendingUsage(context)
        SafeLog.w(TAG, "The account cannot pay: the pending usage is kept and the payment screen is shown")
    }

    /** Deducts only the items whose tags the master settled. */
    private fun settleChargedItems(context: Context, batch: InFlightBatch, settledTags: Set<String>) {
        // Same deduction as settleBatch, but limited to settledTags and leaving inFlightBatch
        // untouched.
        for (item in batch.items) {
            if (item.featureTag !in settledTags) continue
            val usage = pendingUsage[item.featureTag] ?: continue
            val remaining = usage.copy(
                minutes = (usage.minutes - item.minutes).coerceAtLeast(0),
                actions = (usage.actions - item.actions).coerceAtLeast(0),
            )
            if (remaining.minutes <= 0 && remaining.actions <= 0 && !remaining.running && remaining.runSeconds <= 0) {
                pendingUsage.remove(item.featureTag)
                continue
            }
            pendingUsage[item.featureTag] = remaining
        }
        persistPendingUsage(context)
    }

    /** Narrows the batch to the items still owed after a partial settlement. */
    private fun keepOnlyTheWorkThatIsStillOwed(
        context: Context,
        batch: InFlightBatch,
        plan: BatchSettlementPlan,
    ): InFlightBatch {
        // Narrowing happens only when something settled and some items dropped out. When every
        // item settled, the empty narrowed batch is returned but not stored, so inFlightBatch
        // keeps its previous value.
        if (plan.settledTags.isNotEmpty()) {
            val stillOwed = batch.items.filter { plan.pendingTags.contains(it.featureTag) }
            if (stillOwed.size != batch.items.size) {
                val narrowed = batch.copy(items = stillOwed)
                if (stillOwed.isNotEmpty()) {
                    inFlightBatch = narrowed
                    persistPendingUsage(context)
                }
                return narrowed
            }
        }
        return batch
    }

    // Set while the account cannot pay and accrual is held.
    @Volatile private var accrualSuspended: Boolean = false
    /**
     * Shared by rememberPaymentLock and clearPaymentLock inside the same encrypted preferences
     * file.
     */
    private const val KEY_OUTSTANDING_PAYMENT_LOCKED = "key_outstanding_payment_locked"

    private fun accountCannotPay(): Boolean {
        return accountCannotPayFor(ComputeBillingManager.walletState.value)
    }

    /**
     * Returns false whenever the figures have not been refreshed, so stale state never sets the
     * lock.
     */
    internal fun accountCannotPayFor(state: ComputeBillingManager.WalletState): Boolean {
        // Without refreshed figures there is no answer to trust.
        if (!state.billingCycle.isFiguresRefreshed) return false
        // Any lock flag, the overdue or usage-limit flag, or a cycleStatus matching one of three
        // names in any case means the account cannot pay.
        return state.isLocked || state.billingCycle.isLocked
            || state.billingCycle.isOverdue || state.billingCycle.isUsageLimitReached
            || state.billingCycle.cycleStatus.equals("OVERDUE", ignoreCase = true)
            || state.billingCycle.cycleStatus.equals("LOCKED", ignoreCase = true)
            || state.billingCycle.cycleStatus.equals("USAGE_LIMIT_REACHED", ignoreCase = true)
    }

    /** Only lift stale lock after cycle figures have been refreshed */
    internal fun accountIsInGoodStanding(state: ComputeBillingManager.WalletState): Boolean {
        // Both this and accountCannotPayFor return false without refreshed figures, so in that
        // state decidePaymentHold can reach neither SET nor CLEARED through them.
        return state.billingCycle.isFiguresRefreshed && !accountCannotPayFor(state)
    }

    /**
     * Pure decision for whether the app should hold the user on the payment screen.
     */
    internal fun shouldShowPaymentLock(
        state: ComputeBillingManager.WalletState,
        isDemoAccount: Boolean,
        nowMs: Long,
    ): Boolean {
        // Demo accounts never see the lock.
        if (isDemoAccount) return false
        val cycle = state.billingCycle
        if (state.isLocked || cycle.isLocked || cycle.isOverdue) return true
        // The limit checks apply only when a positive limit exists. Example: limit 500.0 with
        // unbilled 500.0 returns true, since the comparison is >=.
        if (cycle.usageLimitInr > 0.0 &&
            (cycle.accruedAmountInr >= cycle.usageLimitInr ||
                cycle.unbilledAccruedInr >= cycle.usageLimitInr ||
                cycle.outstandingAmountInr >= cycle.usageLimitInr)
        ) return true
        // A positive outstanding amount locks only together with a due or limit trigger, and
        // cycleStatus is compared here with exact case.
        if (cycle.outstandingAmountInr > 0.0 &&
            (cycle.isInvoiceTriggered || cycle.isMonthlyInvoiceDue || cycle.isUsageLimitReached ||
                cycle.cycleStatus == "OVERDUE" || cycle.cycleStatus == "USAGE_LIMIT_REACHED" ||
                cycle.cycleStatus == "LOCKED")
        ) return true
        // The cycle has ended with accrued usage still unpaid.
        if (nowMs >= cycle.cycleEndDate &&
            (cycle.accruedAmountInr > 0.0 || cycle.unbilledAccruedInr > 0.0)
        ) return true
        // Reached only when no check matched; unlike accountCannotPayFor, this never looks at
        // isFiguresRefreshed.
        return false
    }

    /** Saves the payment lock so it survives a restart. */
    private fun rememberPaymentLock(context: Context) {
        try {
            // The same vault name as clearPaymentLock, so both write one stored value, and apply
            // writes it asynchronously.
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_compute_wallet_vault")
                .edit()
                .putBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, true)
                .apply()
        } catch (e: Exception) {
            // The failure is logged and swallowed, so the in-memory hold still takes effect
            // without the saved lock.
            SafeLog.w(TAG, "A saved value could not be read or written on this device")
        }
    }

    /** Drops the saved payment lock. */
    private fun clearPaymentLock(context: Context) {
        try {
            SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_compute_wallet_vault")
                .edit()
                .putBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, false)
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "A saved value could not be read or written on this device")
        }
    }

    /** Lets metering resume after the balance is resolved. */
    private fun resumeAccrual(context: Context) {
        // Returns early when no hold is active, so lifting a lock that was not held neither
        // persists nor logs.
        if (!accrualSuspended) return
        accrualSuspended = false
        persistPendingUsage(context)
        SafeLog.i(TAG, "The account can pay again, so the meter is running again")
    }

    /**
     * The decision uses the wallet state at the moment of the call.
     */
    private fun applyPaymentHold(context: Context, plan: BatchSettlementPlan) {
        val state = ComputeBillingManager.walletState.value
        val cannotPay = accountCannotPayFor(state)
        val inGoodStanding = accountIsInGoodStanding(state)
        when (decidePaymentHold(plan, cannotPay, inGoodStanding)) {
            PaymentHoldDecision.SET -> suspendAccrual(context)
            // CLEARED drops the saved lock before accrual resumes.
            PaymentHoldDecision.CLEARED -> { clearPaymentLock(context); resumeAccrual(context) }
            PaymentHoldDecision.UNCHANGED ->
                SafeLog.i(TAG, "The master said nothing about the money, so the payment lock is left as it is")
        }
    }

    }
