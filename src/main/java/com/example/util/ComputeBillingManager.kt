/*
 * The compute wallet and the billing cycle as the master (the cloud backend behind
 * AppConfig.cloudApiUrl) publishes them. The wallet state is one StateFlow that the screens
 * read and that the pieces in this package (SyncWalletFromCloudBlock, TrendingThreatsFetcher,
 * SaveRazorpayPaymentMethod …) update under [mutex]. Every figure comes from the master or from
 * the last copy of it kept in the encrypted wallet vault; nothing here marks an account paid. A
 * fresh install starts with an empty wallet and a cycle whose figures are not refreshed, and the
 * payment lock that FeatureUsageTracker saves in the same vault stays until the master's figures
 * show the account clear.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ComputeBillingManager {
    private const val TAG = "ComputeBillingManager"

    /** The wallet vault; FeatureUsageTracker keeps its payment lock in the same file. */
    private const val WALLET_VAULT_PREFS = "whocaller_compute_wallet_vault"
    private const val KEY_OUTSTANDING_PAYMENT_LOCKED = "key_outstanding_payment_locked"
    private const val KEY_BILLING_CYCLE_JSON = "billing_cycle_json"
    private const val KEY_FIRST_SEEN = "wallet_first_seen"

    /** The master expects a check-in at least once a day. */
    private const val DAILY_SYNC_WINDOW_MS = 24L * 60L * 60L * 1000L

    /** Repeat reads of the same figure inside this window use the copy already held. */
    private const val FETCH_THROTTLE_MS = 30_000L

    /** One line of the cycle's itemised bill, as the master prices it. */
    data class ItemizedBreakdown(
        val featureTag: String,
        val minutesUsed: Int = 0,
        val ratePerMinInr: Double = 0.0,
        val ratePerHourInr: Double = 0.0,
        val subtotalInr: Double = 0.0,
        val sessionsCount: Int = 0,
        /** True when the master sent a rate for this line, even a rate of zero. */
        val ratePublished: Boolean = false
    )

    /** The payment method saved with the gateway for this account. */
    data class PaymentCard(
        val physicalCardType: String = "",
        val physicalLastCardFourDigits: String = "",
        val physicalCardHolderName: String = "",
        val physicalBillingEmail: String = "",
        val razorpayPaymentMethodId: String = ""
    )

    /** A closed bill of an earlier cycle. */
    data class BillingInvoice(
        val invoiceId: String = "",
        val status: String = "",
        val totalAmountInr: Double = 0.0,
        val issuedAtFormatted: String = "",
        val cycleStartDate: Long = 0L,
        val cycleEndDate: Long = 0L,
        val userEmail: String = "",
        val userPhone: String = "",
        val customerName: String = "",
        val computeSubtotalInr: Double = 0.0,
        val seatSubtotalInr: Double = 0.0,
        val gstAmountInr: Double = 0.0,
        val totalMinutes: Int = 0,
        val paymentMethod: String = "",
        val statementUrl: String = "",
        val razorpayPaymentId: String = ""
    )

    /** The master's own conversion of the INR totals into the account's currency, when it sent one. */
    data class ConvertedAmounts(
        val currency: String = "",
        val symbol: String = "",
        val outstanding: Double? = null,
        val total: Double? = null,
        val computeSubtotal: Double? = null,
        val seatSubtotal: Double? = null
    )

    /** The master's running projection of the spend. */
    data class RealtimeProjections(val hourlyBurnRateInr: Double = 0.0)

    /**
     * The current billing cycle. [isFiguresRefreshed] is true only for figures read from the
     * master in this process; a copy restored from the vault has it false, so a stale copy can
     * neither set nor lift the payment lock.
     */
    data class BillingCycleOverview(
        val cycleStartDate: Long = 0L,
        val cycleEndDate: Long = 0L,
        val cycleStatus: String = "",
        val isLocked: Boolean = false,
        val isOverdue: Boolean = false,
        val isUsageLimitReached: Boolean = false,
        val isInvoiceTriggered: Boolean = false,
        val isMonthlyInvoiceDue: Boolean = false,
        val isAlertThresholdReached: Boolean = false,
        val isFiguresRefreshed: Boolean = false,
        val usageLimitInr: Double = 0.0,
        val alertAmountInr: Double = 0.0,
        val accruedAmountInr: Double = 0.0,
        val unbilledAccruedInr: Double = 0.0,
        val outstandingAmountInr: Double = 0.0,
        val totalPayableInr: Double = 0.0,
        val computeSubtotalInr: Double = 0.0,
        val seatSubtotalInr: Double = 0.0,
        val totalComputeMinutes: Int = 0,
        val serviceCount: Int = 0,
        val burnRatePerDayInr: Double = 0.0,
        val projectedPeriodTotalInr: Double = 0.0,
        val realtimeProjections: RealtimeProjections = RealtimeProjections(),
        val itemizedBreakdown: List<ItemizedBreakdown> = emptyList(),
        val services: Map<String, String> = emptyMap(),
        val moduleRates: Map<String, Double> = emptyMap(),
        val paymentCard: PaymentCard? = null,
        val pastInvoices: List<BillingInvoice> = emptyList(),
        val convertedAmounts: ConvertedAmounts = ConvertedAmounts(),
        val currency: String = "INR",
        val currencySymbol: String = "₹",
        val rateCardCurrency: String = "",
        val rateCardSymbol: String = "",
        val userEmail: String = "",
        val userPhone: String = "",
        val customerName: String = "",
        /** The owed amount as the master words it, e.g. "₹250.00". */
        val outstandingAmountLabel: String? = null
    )

    /** One number on the master's trending spam list. */
    data class TrendingThreatEntity(
        val phone: String,
        val name: String,
        val threatLevel: String,
        val reportCount: Int
    )

    data class WalletState(
        val deviceId: String = "",
        val balanceMinutes: Int = 0,
        val balanceInr: Double = 0.0,
        val totalSpendInr: Double = 0.0,
        val isBalanceInrPublished: Boolean = false,
        val totalMinutesConsumed: Int = 0,
        val totalMinutesPurchased: Int = 0,
        val planTier: String = "PAY_AS_YOU_GO",
        val isLocked: Boolean = false,
        val lastSyncTimestamp: Long = 0L,
        val card: PaymentCard? = null,
        val cardLast4: String? = null,
        val billingCycle: BillingCycleOverview = BillingCycleOverview(),
        val trendingThreats: List<TrendingThreatEntity> = emptyList()
    )

    /** One feature's usage in a deduction batch. */
    data class BillingUnit(
        val featureTag: String,
        val minutes: Int,
        val durationSeconds: Int,
        val actionCount: Int
    )

    /**
     * The master's answer to a deduction batch. Tags are as the master wrote them; the tracker
     * folds them to canonical form itself.
     */
    data class BillingBatchOutcome(
        val isSuccess: Boolean = false,
        val isMeteringPaused: Boolean = false,
        val isAuthFailure: Boolean = false,
        val isInsufficientBalance: Boolean = false,
        val chargedTags: Set<String> = emptySet(),
        val unpricedTags: Set<String> = emptySet(),
        val rejectedTags: Set<String> = emptySet(),
        val rejectionReasons: Map<String, String> = emptyMap(),
        val reason: String = ""
    )

    data class RazorpayOrderDetails(
        val orderId: String,
        val amountPaise: Int,
        val amountInr: Double,
        val currency: String,
        val keyId: String,
        val receipt: String
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards every read-copy-write of [_walletState] together with its vault write. */
    internal val mutex = Mutex()

    internal val _walletState = MutableStateFlow(WalletState())
    val walletState: StateFlow<WalletState> = _walletState.asStateFlow()

    private val _lastBatchOutcome = MutableStateFlow<BillingBatchOutcome?>(null)
    /** The answer to the last deduction batch; null when it never reached the master. */
    val lastBatchOutcome: StateFlow<BillingBatchOutcome?> = _lastBatchOutcome.asStateFlow()

    private val _billingNotice = MutableStateFlow<String?>(null)
    /** The last billing message meant for the user. */
    val billingNotice: StateFlow<String?> = _billingNotice.asStateFlow()

    /** Set when the local audit and the master's ledger disagree; cleared once they agree. */
    internal val _billingTamperAlert = MutableStateFlow<String?>(null)

    @Volatile internal var isWalletFetching = false
    @Volatile internal var isPricingFetching = false
    @Volatile internal var isTrendingFetching = false
    @Volatile internal var isServiceStatesFetching = false
    @Volatile internal var lastWalletFetchTime = 0L
    @Volatile internal var lastPricingFetchTime = 0L
    @Volatile internal var lastTrendingFetchTime = 0L
    @Volatile internal var lastServiceStatesFetchTime = 0L
    @Volatile internal var cachedServiceStates: Map<String, String> = emptyMap()
    @Volatile private var lastOverviewFetchTime = 0L
    @Volatile private var overviewJob: Job? = null

    /** The master's billing endpoint. */
    val cloudApiUrl: String
        @JvmName("cloudApiUrlValue") get() = AppConfig.cloudApiUrl

    fun getCloudApiUrl(): String = AppConfig.getCloudApiUrl()

    fun getSecurePrefs(context: Context): SharedPreferences =
        SecurePreferencesVault.getEncryptedPrefs(context, WALLET_VAULT_PREFS)

    /** Headers for a billing call: the session token, and the content type when there is a body. */
    fun billingHeaders(contentType: String? = null): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        if (contentType != null) headers["Content-Type"] = contentType
        val token = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        if (token.isNotBlank()) {
            headers["Authorization"] = "Bearer $token"
            headers["X-App-Token"] = token
        }
        return headers
    }

    /**
     * Calls the master and returns its status code and body. A call that never got an answer
     * gives status 0 and an empty body.
     */
    suspend fun askMaster(
        context: Context,
        url: String,
        method: String,
        contentType: String? = null,
        body: String? = null
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            val answer = AppConfig.executeBackendRequest(url, method, billingHeaders(contentType), body)
            answer.code to answer.body
        } catch (e: Exception) {
            SafeLog.w(TAG, "The master could not be reached: ${e.message}")
            0 to ""
        }
    }

    /**
     * The signed-in phone and e-mail: the session's first, then the ones saved at sign-in.
     * Either may be blank.
     */
    fun getResolvedUserIdentity(context: Context): Pair<String, String> {
        val user = SessionAuthManager.currentUser.value
        val authPrefs = context.getSharedPreferences("whocaller_secure_auth_vault", Context.MODE_PRIVATE)
        val sensitive = try { SecurePreferencesVault.getSensitivePrefs(context) } catch (e: Exception) { null }
        val phone = user?.phoneNumber?.trim()?.takeIf { it.isNotBlank() }
            ?: authPrefs.getString("auth_phone", null)?.trim()?.takeIf { it.isNotBlank() }
            ?: sensitive?.getString("user_profile_phone", null)?.trim().orEmpty()
        val email = user?.email?.trim()?.takeIf { it.contains("@") }
            ?: authPrefs.getString("auth_email", null)?.trim()?.takeIf { it.contains("@") }
            ?: sensitive?.getString("user_profile_email", null)?.trim()?.takeIf { it.contains("@") }.orEmpty()
        return phone to email
    }

    /** The first of [keys] that [obj] holds as a number, or null. */
    fun readPublishedMoney(obj: JSONObject?, vararg keys: String): Double? {
        if (obj == null) return null
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.optDouble(key, Double.NaN)
            if (!value.isNaN()) return value
        }
        return null
    }

    /** Stores the rupee balance and spend the master published; a null figure keeps the current one. */
    suspend fun applyPublishedWalletMoney(
        context: Context,
        balanceInr: Double?,
        totalSpendInr: Double?,
        balanceMinutes: Int?
    ) {
        if (balanceInr == null && totalSpendInr == null && balanceMinutes == null) return
        mutex.withLock {
            val current = _walletState.value
            val next = current.copy(
                balanceInr = balanceInr ?: current.balanceInr,
                totalSpendInr = totalSpendInr ?: current.totalSpendInr,
                isBalanceInrPublished = current.isBalanceInrPublished || balanceInr != null,
                balanceMinutes = balanceMinutes ?: current.balanceMinutes
            )
            getSecurePrefs(context).edit()
                .putFloat("wallet_balance_inr", next.balanceInr.toFloat())
                .putFloat("wallet_spend_inr", next.totalSpendInr.toFloat())
                .putBoolean("wallet_balance_inr_published", next.isBalanceInrPublished)
                .putInt("wallet_balance_minutes", next.balanceMinutes)
                .apply()
            _walletState.value = next
        }
    }

    fun initWallet(context: Context) = com.example.util.initWallet(context.applicationContext)

    /** Loads the last wallet and cycle kept in the vault; the cycle comes back as not refreshed. */
    fun restoreWalletFromLocalStore(context: Context) {
        val prefs = getSecurePrefs(context)
        if (prefs.getLong(KEY_FIRST_SEEN, 0L) <= 0L) {
            prefs.edit().putLong(KEY_FIRST_SEEN, System.currentTimeMillis()).apply()
        }
        val cycle = prefs.getString(KEY_BILLING_CYCLE_JSON, null)
            ?.let { runCatching { parseBillingCycle(JSONObject(it)).copy(isFiguresRefreshed = false) }.getOrNull() }
            ?: BillingCycleOverview()
        val last4 = prefs.getString("card_last4", null)
        val card = last4?.let {
            PaymentCard(
                physicalCardType = prefs.getString("card_brand", "").orEmpty(),
                physicalLastCardFourDigits = it,
                physicalCardHolderName = prefs.getString("card_name", "").orEmpty(),
                physicalBillingEmail = prefs.getString("card_email", "").orEmpty()
            )
        }
        _walletState.value = _walletState.value.copy(
            balanceMinutes = prefs.getInt("wallet_balance_minutes", 0),
            balanceInr = prefs.getFloat("wallet_balance_inr", 0f).toDouble(),
            totalSpendInr = prefs.getFloat("wallet_spend_inr", 0f).toDouble(),
            isBalanceInrPublished = prefs.getBoolean("wallet_balance_inr_published", false),
            totalMinutesConsumed = prefs.getInt("wallet_consumed_minutes", 0),
            totalMinutesPurchased = prefs.getInt("wallet_purchased_minutes", 0),
            planTier = prefs.getString("wallet_plan_tier", "PAY_AS_YOU_GO") ?: "PAY_AS_YOU_GO",
            lastSyncTimestamp = prefs.getLong("wallet_last_sync", 0L),
            isLocked = prefs.getBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, false) || cycle.isLocked,
            card = card,
            cardLast4 = last4,
            billingCycle = cycle
        )
    }

    /** A demo account is one the master published with the DEMO plan tier. */
    fun isDemoAccount(context: Context): Boolean {
        val tier = _walletState.value.planTier.ifBlank {
            getSecurePrefs(context).getString("wallet_plan_tier", "").orEmpty()
        }
        return tier.equals("DEMO", ignoreCase = true)
    }

    /** Hours since the wallet last checked in with the master (since first start when it never did). */
    fun getHoursSinceLastCloudSync(context: Context): Long {
        val prefs = getSecurePrefs(context)
        val last = prefs.getLong("wallet_last_sync", 0L).takeIf { it > 0L }
            ?: prefs.getLong(KEY_FIRST_SEEN, 0L).takeIf { it > 0L }
            ?: return 0L
        return ((System.currentTimeMillis() - last) / (60L * 60L * 1000L)).coerceAtLeast(0L)
    }

    /** True when the wallet has not checked in with the master for a day. */
    fun isDailyCloudSyncExpired(context: Context): Boolean {
        val prefs = getSecurePrefs(context)
        val last = prefs.getLong("wallet_last_sync", 0L).takeIf { it > 0L }
            ?: prefs.getLong(KEY_FIRST_SEEN, 0L).takeIf { it > 0L }
            ?: System.currentTimeMillis()
        return System.currentTimeMillis() - last >= DAILY_SYNC_WINDOW_MS
    }

    /**
     * Paid services may run unless the account is held on the payment screen: the saved payment
     * lock, a locked wallet, or cycle figures that call for the lock.
     */
    fun isPremiumFeatureAllowed(context: Context): Boolean {
        val demo = isDemoAccount(context)
        if (demo) return true
        if (getSecurePrefs(context).getBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, false)) return false
        if (isDailyCloudSyncExpired(context)) return false
        return !FeatureUsageTracker.shouldShowPaymentLock(_walletState.value, demo, System.currentTimeMillis())
    }

    fun publishBillingNotice(message: String) {
        _billingNotice.value = message
        SafeLog.i(TAG, "Billing notice: ${SafeLog.textShape(message)}")
    }

    fun newBatchIdempotencyPrefix(): String = "batch_${UUID.randomUUID()}"

    fun batchItemKey(prefix: String, line: BillingUnit, index: Int): String =
        "$prefix:$index:${line.featureTag}"

    /**
     * The lines of the batch under [prefix]. The first call stores them; a resend under the same
     * prefix gets the stored lines back, so the master sees the same items under the same keys.
     */
    fun frozenLinesOf(context: Context, prefix: String, billable: List<BillingUnit>): List<BillingUnit> {
        val prefs = getSecurePrefs(context)
        val stored = prefs.getString("frozen_lines_prefix", null)
        if (stored == prefix) {
            val json = prefs.getString("frozen_lines_json", null)
            val lines = runCatching {
                val arr = JSONArray(json)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    BillingUnit(o.getString("featureTag"), o.optInt("minutes"), o.optInt("durationSeconds"), o.optInt("actionCount"))
                }
            }.getOrNull()
            if (!lines.isNullOrEmpty()) return lines
        }
        val arr = JSONArray()
        billable.forEach { line ->
            arr.put(JSONObject().apply {
                put("featureTag", line.featureTag)
                put("minutes", line.minutes)
                put("durationSeconds", line.durationSeconds)
                put("actionCount", line.actionCount)
            })
        }
        prefs.edit().putString("frozen_lines_prefix", prefix).putString("frozen_lines_json", arr.toString()).apply()
        return billable
    }

    /** Sends one deduction batch; its answer lands in [lastBatchOutcome]. */
    suspend fun deductComputeBatch(context: Context, units: List<BillingUnit>, prefix: String): Boolean {
        _lastBatchOutcome.value = null
        return try {
            deductComputeBatchRequest(context, prefix, units)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The usage batch could not be sent: ${e.message}")
            false
        }
    }

    /**
     * Reads the master's answer to a deduction batch into a [BillingBatchOutcome] and the plan
     * the tracker settles by. No answer (status 0) or an unreadable one leaves the outcome null.
     * The body carries `success`, `chargedTags`, `unpricedTags`, `rejectedTags` (arrays),
     * `rejectionReasons` (tag → reason), `reason`/`error` and `meteringPaused`; status 401/403 is
     * a refused session and 402 or INSUFFICIENT_COMPUTE_BALANCE a refusal for money.
     */
    fun handleBatchAnswer(
        context: Context,
        code: Int,
        body: String,
        sentTags: List<String>,
        prefix: String
    ): FeatureUsageTracker.BatchSettlementPlan {
        val json = runCatching { JSONObject(body) }.getOrNull()
        val outcome = when {
            code == 401 || code == 403 -> BillingBatchOutcome(isAuthFailure = true, reason = json?.optString("error").orEmpty())
            json == null -> null
            else -> {
                val reason = json.optString("reason").ifBlank { json.optString("error") }
                BillingBatchOutcome(
                    isSuccess = code in 200..299 && json.optBoolean("success"),
                    isMeteringPaused = json.optBoolean("meteringPaused"),
                    isInsufficientBalance = code == 402 || reason.equals("INSUFFICIENT_COMPUTE_BALANCE", ignoreCase = true),
                    chargedTags = stringSet(json.optJSONArray("chargedTags")),
                    unpricedTags = stringSet(json.optJSONArray("unpricedTags")),
                    rejectedTags = stringSet(json.optJSONArray("rejectedTags")),
                    rejectionReasons = json.optJSONObject("rejectionReasons")?.let { o ->
                        o.keys().asSequence().associateWith { o.optString(it) }
                    } ?: emptyMap(),
                    reason = reason
                )
            }
        }
        _lastBatchOutcome.value = outcome
        if (outcome?.isSuccess == true) {
            getSecurePrefs(context).edit().remove("frozen_lines_prefix").remove("frozen_lines_json").apply()
            SafeLog.i(TAG, "Batch $prefix was charged")
        }
        return FeatureUsageTracker.decideBatchSettlement(sentTags, outcome)
    }

    private fun stringSet(arr: JSONArray?): Set<String> =
        if (arr == null) emptySet() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()

    suspend fun addPurchasedMinutes(context: Context, minutes: Int) = addPurchasedMinutesLocked(minutes, context)

    suspend fun createRazorpayOrder(context: Context, amountInr: Double): Result<RazorpayOrderDetails> =
        withContext(Dispatchers.IO) { createRazorpayOrderRequest(context, amountInr) }

    suspend fun markPaymentSettledLocally(context: Context) = com.example.util.markPaymentSettledLocally(context)

    fun reconcileLocalAuditWithCloud(context: Context) = com.example.util.reconcileLocalAuditWithCloud(context)

    /**
     * Reads the cycle from the master and lifts the saved payment lock only when the fresh
     * figures show nothing owed.
     */
    suspend fun confirmPaymentWithMaster(context: Context) {
        fetchBillingCycleOverview(context, true).join()
        val state = _walletState.value
        if (FeatureUsageTracker.accountIsInGoodStanding(state) &&
            !FeatureUsageTracker.shouldShowPaymentLock(state, false, System.currentTimeMillis())
        ) {
            mutex.withLock {
                getSecurePrefs(context).edit().putBoolean(KEY_OUTSTANDING_PAYMENT_LOCKED, false).apply()
                _walletState.value = _walletState.value.copy(isLocked = false)
            }
        }
    }

    /** Asks the master whether the outstanding bill has been paid. */
    suspend fun verifyOutstandingPayment(context: Context): Boolean {
        confirmPaymentWithMaster(context)
        val state = _walletState.value
        return state.billingCycle.isFiguresRefreshed && !state.isLocked &&
            !FeatureUsageTracker.shouldShowPaymentLock(state, false, System.currentTimeMillis())
    }

    /** Opens the gateway for what the cycle says is owed. */
    fun startPayment(context: Context, overview: BillingCycleOverview) {
        val owed = when {
            overview.totalPayableInr > 0.0 -> overview.totalPayableInr
            overview.outstandingAmountInr > 0.0 -> overview.outstandingAmountInr
            overview.unbilledAccruedInr > 0.0 -> overview.unbilledAccruedInr
            else -> overview.accruedAmountInr
        }
        if (owed <= 0.0) {
            publishBillingNotice("Nothing is owed on this cycle.")
            return
        }
        val activity = PaymentGatewayHelper.findActivity(context)
        if (activity == null) {
            PaymentGatewayHelper.openWebCheckout(context, owed, "Outstanding bill")
            return
        }
        PaymentGatewayHelper.startPayment(activity, owed, "OUTSTANDING_SETTLEMENT", "Outstanding bill") { success, message ->
            publishBillingNotice(message)
            if (success) syncWithCloud(context, true)
        }
    }

    fun syncWalletFromCloud(context: Context): Job = scope.launch {
        SyncWalletFromCloudBlock(context.applicationContext).run()
    }

    /**
     * Reads the billing cycle from the master into the wallet state and the vault, hands its
     * rates to FeatureUsageTracker and its lines to the audit ledger. A read already running, or
     * one made in the last 30 seconds, is reused unless [force] is set.
     */
    fun fetchBillingCycleOverview(context: Context, force: Boolean = false): Job {
        val running = overviewJob
        if (running != null && running.isActive) return running
        if (!force && System.currentTimeMillis() - lastOverviewFetchTime < FETCH_THROTTLE_MS) {
            return CompletableDeferred(Unit)
        }
        val ctx = context.applicationContext
        return scope.launch {
            try {
                val deviceId = LicenseSecurityManager.getHardwareDeviceId(ctx)
                val (phone, email) = getResolvedUserIdentity(ctx)
                val url = "$cloudApiUrl?action=get_billing_cycle_overview&deviceId=$deviceId" +
                    "&phone=${URLEncoder.encode(phone, "UTF-8")}&email=${URLEncoder.encode(email, "UTF-8")}"
                val (code, body) = askMaster(ctx, url, "GET")
                if (code != 200) return@launch
                val json = JSONObject(body)
                if (!json.optBoolean("success")) return@launch
                val cycleObj = json.optJSONObject("billingCycle") ?: return@launch
                val cycle = parseBillingCycle(cycleObj).copy(isFiguresRefreshed = true)
                lastOverviewFetchTime = System.currentTimeMillis()
                mutex.withLock {
                    getSecurePrefs(ctx).edit().putString(KEY_BILLING_CYCLE_JSON, cycleObj.toString()).apply()
                    val current = _walletState.value
                    _walletState.value = current.copy(
                        billingCycle = cycle.copy(alertAmountInr = if (cycleObj.has("alertAmountInr")) cycle.alertAmountInr else current.billingCycle.alertAmountInr),
                        isLocked = if (isDemoAccount(ctx)) false else cycle.isLocked
                    )
                }
                if (cycle.moduleRates.isNotEmpty()) FeatureUsageTracker.updateLiveRates(cycle.moduleRates, ctx)
                if (cycle.itemizedBreakdown.isNotEmpty()) {
                    FeatureUsageAuditLogger.reconcileFromCloudCycle(ctx, cycle.itemizedBreakdown, cycle.cycleStartDate)
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "The billing cycle could not be read from the master: ${e.message}")
            }
        }.also { overviewJob = it }
    }

    private fun parseBillingCycle(o: JSONObject): BillingCycleOverview {
        val breakdown = o.optJSONArray("itemizedBreakdown")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val b = arr.optJSONObject(i) ?: return@mapNotNull null
                ItemizedBreakdown(
                    featureTag = b.optString("featureTag"),
                    minutesUsed = b.optInt("minutesUsed"),
                    ratePerMinInr = b.optDouble("ratePerMinInr", 0.0),
                    ratePerHourInr = b.optDouble("ratePerHourInr", 0.0),
                    subtotalInr = b.optDouble("subtotalInr", 0.0),
                    sessionsCount = b.optInt("sessionsCount"),
                    ratePublished = b.has("ratePerMinInr")
                )
            }.filter { it.featureTag.isNotBlank() }
        } ?: emptyList()
        val invoices = o.optJSONArray("pastInvoices")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val v = arr.optJSONObject(i) ?: return@mapNotNull null
                BillingInvoice(
                    invoiceId = v.optString("invoiceId"),
                    status = v.optString("status"),
                    totalAmountInr = v.optDouble("totalAmountInr", 0.0),
                    issuedAtFormatted = v.optString("issuedAtFormatted"),
                    cycleStartDate = v.optLong("cycleStartDate"),
                    cycleEndDate = v.optLong("cycleEndDate"),
                    userEmail = v.optString("userEmail"),
                    userPhone = v.optString("userPhone"),
                    customerName = v.optString("customerName"),
                    computeSubtotalInr = v.optDouble("computeSubtotalInr", 0.0),
                    seatSubtotalInr = v.optDouble("seatSubtotalInr", 0.0),
                    gstAmountInr = v.optDouble("gstAmountInr", 0.0),
                    totalMinutes = v.optInt("totalMinutes"),
                    paymentMethod = v.optString("paymentMethod"),
                    statementUrl = v.optString("statementUrl"),
                    razorpayPaymentId = v.optString("razorpayPaymentId")
                )
            }
        } ?: emptyList()
        val card = o.optJSONObject("paymentCard")?.let { c ->
            PaymentCard(
                physicalCardType = c.optString("physicalCardType"),
                physicalLastCardFourDigits = c.optString("physicalLastCardFourDigits"),
                physicalCardHolderName = c.optString("physicalCardHolderName"),
                physicalBillingEmail = c.optString("physicalBillingEmail"),
                razorpayPaymentMethodId = c.optString("razorpayPaymentMethodId")
            )
        }
        val conv = o.optJSONObject("convertedAmounts")?.let { c ->
            ConvertedAmounts(
                currency = c.optString("currency"),
                symbol = c.optString("symbol"),
                outstanding = readPublishedMoney(c, "outstanding"),
                total = readPublishedMoney(c, "total"),
                computeSubtotal = readPublishedMoney(c, "computeSubtotal"),
                seatSubtotal = readPublishedMoney(c, "seatSubtotal")
            )
        } ?: ConvertedAmounts()
        fun stringMap(obj: JSONObject?) = obj?.keys()?.asSequence()?.associateWith { obj.optString(it) } ?: emptyMap()
        fun rateMap(obj: JSONObject?) = obj?.keys()?.asSequence()
            ?.associateWith { obj.optDouble(it, 0.0) }?.filterValues { it > 0.0 } ?: emptyMap()
        return BillingCycleOverview(
            cycleStartDate = o.optLong("cycleStartDate"),
            cycleEndDate = o.optLong("cycleEndDate"),
            cycleStatus = o.optString("cycleStatus"),
            isLocked = o.optBoolean("isLocked"),
            isOverdue = o.optBoolean("isOverdue"),
            isUsageLimitReached = o.optBoolean("isUsageLimitReached"),
            isInvoiceTriggered = o.optBoolean("isInvoiceTriggered"),
            isMonthlyInvoiceDue = o.optBoolean("isMonthlyInvoiceDue"),
            isAlertThresholdReached = o.optBoolean("isAlertThresholdReached"),
            usageLimitInr = o.optDouble("usageLimitInr", 0.0),
            alertAmountInr = o.optDouble("alertAmountInr", 0.0),
            accruedAmountInr = o.optDouble("accruedAmountInr", 0.0),
            unbilledAccruedInr = o.optDouble("unbilledAccruedInr", 0.0),
            outstandingAmountInr = o.optDouble("outstandingAmountInr", 0.0),
            totalPayableInr = o.optDouble("totalPayableInr", 0.0),
            computeSubtotalInr = o.optDouble("computeSubtotalInr", 0.0),
            seatSubtotalInr = o.optDouble("seatSubtotalInr", 0.0),
            totalComputeMinutes = o.optInt("totalComputeMinutes"),
            serviceCount = o.optInt("serviceCount"),
            burnRatePerDayInr = o.optDouble("burnRatePerDayInr", 0.0),
            projectedPeriodTotalInr = o.optDouble("projectedPeriodTotalInr", 0.0),
            realtimeProjections = RealtimeProjections(
                o.optJSONObject("realtimeProjections")?.optDouble("hourlyBurnRateInr", 0.0) ?: 0.0
            ),
            itemizedBreakdown = breakdown,
            services = stringMap(o.optJSONObject("services")),
            moduleRates = rateMap(o.optJSONObject("moduleRates")),
            paymentCard = card,
            pastInvoices = invoices,
            convertedAmounts = conv,
            currency = o.optString("currency").ifBlank { "INR" },
            currencySymbol = o.optString("currencySymbol").ifBlank { "₹" },
            rateCardCurrency = o.optString("rateCardCurrency"),
            rateCardSymbol = o.optString("rateCardSymbol"),
            userEmail = o.optString("userEmail"),
            userPhone = o.optString("userPhone"),
            customerName = o.optString("customerName").ifBlank { o.optString("userName") },
            outstandingAmountLabel = o.optString("outstandingAmountLabel").takeIf { it.isNotBlank() }
        )
    }

    /**
     * One catch-up with the master: wallet, billing cycle, service states, module prices and the
     * trending spam list. Each read is skipped while it runs or within 30 seconds of the last
     * one, unless [force] is set.
     */
    fun syncWithCloud(context: Context, force: Boolean = false): Job {
        val ctx = context.applicationContext
        return scope.launch {
            val now = System.currentTimeMillis()
            if (!isWalletFetching && (force || now - lastWalletFetchTime >= FETCH_THROTTLE_MS)) {
                SyncWalletFromCloudBlock(ctx).run()
            }
            fetchBillingCycleOverview(ctx, force).join()
            if (force) lastServiceStatesFetchTime = 0L
            val states = CloudServiceStatesFetcher(ctx).execute()
            if (states.isNotEmpty()) {
                mutex.withLock {
                    val current = _walletState.value
                    _walletState.value = current.copy(billingCycle = current.billingCycle.copy(services = states))
                }
            }
            if (!isPricingFetching && (force || now - lastPricingFetchTime >= FETCH_THROTTLE_MS)) {
                LiveModulePricingFetcher(ctx).execute()
            }
            if (!isTrendingFetching && (force || now - lastTrendingFetchTime >= FETCH_THROTTLE_MS)) {
                TrendingThreatsFetcher().execute()
            }
        }
    }

    /**
     * Tells the master which services are switched on here (the saved module states), then reads
     * the wallet and the cycle back.
     */
    suspend fun syncBillingState(context: Context, deviceId: String) {
        val ctx = context.applicationContext
        val activePrefs = SecurePreferencesVault.getEncryptedPrefs(ctx, "whocaller_active_modules_prefs")
        val services = FeatureUsageTracker.getEffectiveFeatures().map { meta ->
            val on = FeatureUsageTracker.isFeatureRunning(meta.tag) || activePrefs.getBoolean("active_${meta.tag}", false)
            serviceState(meta.tag, on, "Device $deviceId")
        }
        sendServiceStates(ctx, services)
        SyncWalletFromCloudBlock(ctx).run()
        fetchBillingCycleOverview(ctx, true).join()
    }

    /** Switches every catalogue service on at the master. */
    suspend fun activateAllFeatures(context: Context, deviceId: String) {
        sendServiceStates(context, FeatureUsageTracker.getEffectiveFeatures().map {
            serviceState(it.tag, true, "Full bundle activated on $deviceId")
        })
    }

    /** Switches every catalogue service off at the master. */
    suspend fun stopAllFeatures(context: Context, deviceId: String) {
        sendServiceStates(context, FeatureUsageTracker.getEffectiveFeatures().map {
            serviceState(it.tag, false, "All services stopped on $deviceId")
        })
    }

    private fun serviceState(tag: String, on: Boolean, remarks: String) = JSONObject().apply {
        put("featureTag", tag)
        put("status", if (on) "ACTIVE" else "INACTIVE")
        put("remarks", remarks)
    }

    private suspend fun sendServiceStates(context: Context, services: List<JSONObject>) {
        if (services.isEmpty()) return
        setBatchCloudServiceStates(context, services) { ok ->
            if (!ok) SafeLog.w(TAG, "The master did not take the service switches")
        }
    }

    /** Writes each service state with its own call; true only when every one was taken. */
    suspend fun writeServiceStatesOneByOne(context: Context, services: List<JSONObject>): Boolean {
        var all = true
        for (service in services) {
            var ok = false
            setCloudServiceState(
                context,
                { ok = it },
                service.optString("featureTag"),
                service.optString("status"),
                service.optString("remarks"),
                service.optLong("activatedAt", 0L)
            )
            all = all && ok
        }
        return all
    }

    /*
     * Sends the states of several services to the cloud backend in one POST, tagged with the device ID
     * and resolved user identity. Whenever the batch call is not accepted or throws, it falls back to
     * writing each service separately. The outcome reaches onResult from the finally block, on the IO
     * dispatcher.
     */
    // Application logic for setting multiple service states in a single cloud request
    suspend fun setBatchCloudServiceStates(context: Context, services: List<JSONObject>, onResult: (Boolean) -> Unit) {
        withContext(Dispatchers.IO) {
            var successful = false
            try {
                val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
                val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
                val payload = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("userPhone", userPhone)
                    put("userEmail", userEmail)
                    // Each JSONObject in the list becomes one element of the services array, so the
                    // body carries the caller's objects as given.
                    put("services", JSONArray(services))
                }
                val res = AppConfig.executeBackendRequest(
                    "${ComputeBillingManager.cloudApiUrl}?action=set_batch_service_states",
                    "POST",
                    ComputeBillingManager.billingHeaders("application/json"),
                    payload.toString()
                )
                if (res.code == 200) {
                    val json = JSONObject(res.body)
                    // A 200 reply alone is not enough: only a true success flag counts, and optBoolean
                    // yields false when the flag is missing, which routes to the per-service writes.
                    if (json.optBoolean("success")) {
                        successful = true
                        ComputeBillingManager.fetchBillingCycleOverview(context)
                    } else {
                        // Fall back to writing each service state separately
                        successful = ComputeBillingManager.writeServiceStatesOneByOne(context, services)
                    }
                } else {
                    // A non-200 status also takes the per-service path, and that call's return value
                    // becomes the reported result.
                    successful = ComputeBillingManager.writeServiceStatesOneByOne(context, services)
                }
            } catch (e: Exception) {
                SafeLog.w("ComputeBillingManager", "Failed to sync batch service states to cloud: ${e.message}")
                successful = ComputeBillingManager.writeServiceStatesOneByOne(context, services)
            } finally {
                // Wrapping the callback keeps a throwing listener from escaping withContext after the
                // result is already decided.
                try {
                    onResult(successful)
                } catch (cbErr: Exception) {
                    SafeLog.w("ComputeBillingManager", "The answer about a service switch could not be passed on")
                }
            }
        }
    }

    /*
     * Posts one feature's status and remarks, with an optional activation time, to the cloud backend.
     * It reports true to onResult only when the server answers 200 with a true success flag. Unlike
     * the batch setter there is no fallback, so any other status, a false flag or an exception leaves
     * the result false. After success the billing overview and wallet are refreshed, and a failure
     * there is only logged.
     */
    // Application logic for setting a single cloud service state
    suspend fun setCloudServiceState(context: Context, onResult: (Boolean) -> Unit, featureTag: String, status: String, remarks: String, activatedAt: Long) {
        withContext(Dispatchers.IO) {
            var success = false
            try {
                val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
                val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
                val payload = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("userPhone", userPhone)
                    put("userEmail", userEmail)
                    put("featureTag", featureTag)
                    put("status", status)
                    put("remarks", remarks)
                    // A zero or negative activatedAt leaves the key out entirely: passing 0 sends no
                    // activatedAt, while 1700 sends 1700.
                    if (activatedAt > 0) {
                        put("activatedAt", activatedAt)
                    }
                }
                val res = AppConfig.executeBackendRequest(
                    "${ComputeBillingManager.cloudApiUrl}?action=set_service_state",
                    "POST",
                    ComputeBillingManager.billingHeaders("application/json"),
                    payload.toString()
                )
                if (res.code == 200) {
                    val json = JSONObject(res.body)
                    if (json.optBoolean("success")) {
                        success = true
                        try {
                            ComputeBillingManager.fetchBillingCycleOverview(context)
                            ComputeBillingManager.syncWalletFromCloud(context)
                        } catch (syncErr: Exception) {
                            SafeLog.w("ComputeBillingManager", "Failed to sync service state to cloud: ${syncErr.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("ComputeBillingManager", "Failed to sync service state to cloud: ${e.message}")
            } finally {
                try {
                    // Called from finally, so the caller hears back on every path, including a
                    // response body that fails to parse as JSON.
                    onResult(success)
                } catch (e: Exception) {
                    SafeLog.w("ComputeBillingManager", "The answer about a service switch could not be passed on")
                }
            }
        }
    }

    /*
     * Sends a new limitInr value to the cloud backend and returns it wrapped in a Result, instead of
     * using a callback as the service-state setters do.
     */
    // Application logic for setting the usage limit
    suspend fun setUsageLimit(context: Context, limitInr: Double): Result<Double> {
        return withContext(Dispatchers.IO) {
            try {
                val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
                val (userPhone, userEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
                val payload = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("userPhone", userPhone)
                    put("userEmail", userEmail)
                    put("limitInr", limitInr)
                }
                val res = AppConfig.executeBackendRequest(
                    "${ComputeBillingManager.cloudApiUrl}?action=set_usage_limit",
                    "POST",
                    ComputeBillingManager.billingHeaders("application/json"),
                    payload.toString()
                )
                if (res.code == 200) {
                    val json = JSONObject(res.body)
                    if (json.optBoolean("success")) {
                        // The overview is fetched before returning, and an exception from it reaches
                        // the catch below and becomes the returned failure.
                        ComputeBillingManager.fetchBillingCycleOverview(context)
                        Result.success(limitInr)
                    } else {
                        // Uses the server's error text when present, and a fixed message otherwise.
                        Result.failure(Exception(json.optString("error", "Failed to update usage limit")))
                    }
                } else {
                    Result.failure(Exception("HTTP ${res.code} error"))
                }
            } catch (e: Exception) {
                // Network and JSON errors are returned rather than thrown, so callers must inspect the
                // Result.
                Result.failure(e)
            }
        }
    }
}
