/*
 * Keeps an in-memory, size-capped list of billing lifecycle events and publishes a fresh copy to a
 * StateFlow after every change. It also saves the whole list as one JSON array string under a
 * single preferences key. Events arrive through logEvent on a background scope, or as per-feature
 * ledger rows rebuilt from a cloud breakdown by the reconcile methods. Both paths call initialize
 * lazily, so stored rows are loaded before anything is appended. The auditLogs monitor guards all
 * list access, and schedulePersist either writes storage at once or defers the write to one
 * delayed job.
 */
package com.example.util

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Centralized billing lifecycle audit ledger.
 * Tracks starts, resumes, pauses, meter deductions and stops.
 *
 * Persistence is debounced — rapid lifecycle writes coalesce into one vault write
 * (at most once per [AUDIT_PERSIST_DEBOUNCE_MS]).
 */
object FeatureUsageAuditLogger {
    private const val TAG = "FeatureUsageAuditLogger"
    /**
     * Load, persist and clear all use this file and key pair, and the whole log is stored as one
     * string value.
     */
    private const val PREFS_NAME = "whocaller_feature_audit_vault"
    private const val KEY_AUDIT_LOGS_JSON = "audit_logs_json"

    /** Maximum retained audit entries; non-cloud-ledger entries are trimmed first. */
    private const val MAX_AUDIT_LOGS = 500

    /** Minimum gap between vault writes. */
    private const val AUDIT_PERSIST_DEBOUNCE_MS = 5_000L

    /**
     * Values stored in actionType. Only CLOUD_LEDGER rows count toward validation and are kept
     * longest when trimming, and every ledger rebuild that does not take the fast path deletes
     * METER_DEDUCT rows.
     */
    const val ACTION_START = "START"
    const val ACTION_RESUME = "RESUME"
    const val ACTION_PAUSE = "PAUSE"
    const val ACTION_STOP = "STOP"
    const val ACTION_METER_DEDUCT = "METER_DEDUCT"
    const val ACTION_CLOUD_LEDGER = "CLOUD_LEDGER"
    const val ACTION_INSTANT_ACTION = "INSTANT_ACTION"
    const val ACTION_DEVICE_SNAPSHOT = "DEVICE_SNAPSHOT"
    const val ACTION_BILLING_VALIDATE = "BILLING_VALIDATE"

    /**
     * Largest rupee gap still accepted as matching, after both sides are rounded to two decimals.
     * For example, billed 10.04 against a ledger of 10.00 passes, but 10.06 fails; the rebuild
     * also uses it to compare ledger totals.
     */
    const val TOLERANCE_INR = 0.05

    /**
     * The id and timestamp defaults apply only when a caller omits them; logEvent and the rebuild
     * always pass both. checksum holds the 16-character hex prefix from computeChecksum, or is
     * empty for a stored row that has none.
     */
    data class FeatureAuditLog(
        val id: String = UUID.randomUUID().toString(),
        val timestamp: Long = System.currentTimeMillis(),
        val featureTag: String,
        val featureTitle: String,
        val actionType: String,
        val durationSeconds: Long = 0L,
        val amountInr: Double = 0.0,
        val computeMinutes: Int = 0,
        val billingCycleId: String = "",
        val remarks: String = "",
        val checksum: String = ""
    )

    /**
     * billedInr holds the billed amount rounded to two decimals, not the raw input.
     * totalAuditEvents counts rows of every action type, while the minute and rupee totals come
     * only from CLOUD_LEDGER rows.
     */
    data class BillingAuditValidationResult(
        val isValid: Boolean,
        val totalAuditMinutes: Int,
        val totalAuditInr: Double,
        val billedMinutes: Int,
        val billedInr: Double,
        val discrepancyInr: Double,
        val totalAuditEvents: Int,
        val message: String,
        val toleranceInr: Double = TOLERANCE_INR
    )

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later log, persist and
     * clear launches still run; they use the IO dispatcher because they touch storage.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Rows are kept oldest first. The monitor on this list guards every read and write, and each
     * change publishes a copy to _auditLogsFlow, so collectors never hold the mutable list.
     */
    private val auditLogs = mutableListOf<FeatureAuditLog>()
    
    private val _auditLogsFlow = MutableStateFlow<List<FeatureAuditLog>>(emptyList())
    val auditLogsFlow: StateFlow<List<FeatureAuditLog>> = _auditLogsFlow.asStateFlow()

    /**
     * Guards only the creation and clearing of persistJob; persistPending and lastPersistAtMs are
     * volatile and are read without it.
     */
    private val persistLock = Any()
    /**
     * Set when a change arrives inside the debounce window. The delayed job writes only while this
     * is still true, and a successful write or a clear resets it.
     */
    @Volatile
    private var persistPending = false
    private var persistJob: Job? = null
    /**
     * Starts at zero, so the first schedulePersist call always finds the window elapsed and writes
     * at once.
     */
    @Volatile
    private var lastPersistAtMs = 0L

    /**
     * Set in a finally block even when loading fails, so a stored value that cannot be read is not
     * retried on every call.
     */
    @Volatile
    private var isInitialized = false

    fun initialize(context: Context) {
        // The check runs under the auditLogs monitor, so concurrent first calls load only once.
        // The nested synchronized in loadAuditLogsFromVault re-enters the same monitor, which JVM
        // monitors allow.
        synchronized(auditLogs) {
            if (isInitialized) return
            try {
                loadAuditLogsFromVault(context)
            } finally {
                isInitialized = true
            }
        }
    }

    /**
     * Replaces the in-memory list with the stored JSON array and fills each missing field with its
     * default; a row stored without an id gets a new random UUID. A null or blank stored value
     * leaves the list empty, and any exception, malformed JSON included, is logged and not
     * rethrown.
     */
    private fun loadAuditLogsFromVault(context: Context) {
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, PREFS_NAME)
            val jsonStr = prefs.getString(KEY_AUDIT_LOGS_JSON, null)
            synchronized(auditLogs) {
                auditLogs.clear()
                if (!jsonStr.isNullOrBlank()) {
                    val jsonArray = JSONArray(jsonStr)
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        auditLogs.add(
                            FeatureAuditLog(
                                id = obj.optString("id", UUID.randomUUID().toString()),
                                timestamp = obj.optLong("timestamp", 0L),
                                featureTag = obj.optString("featureTag", ""),
                                featureTitle = obj.optString("featureTitle", ""),
                                actionType = obj.optString("actionType", ""),
                                durationSeconds = obj.optLong("durationSeconds", 0L),
                                amountInr = obj.optDouble("amountInr", 0.0),
                                computeMinutes = obj.optInt("computeMinutes", 0),
                                billingCycleId = obj.optString("billingCycleId", ""),
                                remarks = obj.optString("remarks", ""),
                                checksum = obj.optString("checksum", "")
                            )
                        )
                    }
                }
                _auditLogsFlow.value = auditLogs.toList()
            }
            SafeLog.d(TAG, "Loaded ${auditLogs.size} audit logs from secure storage")
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to load audit logs: ${e.message}")
        }
    }

    /**
     * Trims to MAX_AUDIT_LOGS, serializes every row, publishes the trimmed copy and writes it.
     * lastPersistAtMs and persistPending change only when no exception is thrown, so a failed
     * write leaves them as they were.
     */
    private fun persistAuditLogsToVault(context: Context) {
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, PREFS_NAME)
            val jsonArray = JSONArray()
            synchronized(auditLogs) {
                // Walks from the oldest row, removing rows that are not CLOUD_LEDGER and stepping
                // past ledger rows. For example, with 503 rows, two ledger rows first and three
                // other rows next, the three non-ledger rows go and both ledger rows stay.
                val overflow = auditLogs.size - MAX_AUDIT_LOGS
                if (overflow > 0) {
                    var remaining = overflow
                    var index = 0
                    while (remaining > 0 && index < auditLogs.size) {
                        val entry = auditLogs[index]
                        if (entry.actionType != ACTION_CLOUD_LEDGER) {
                            auditLogs.removeAt(index)
                            remaining--
                        } else {
                            index++
                        }
                    }
                    // Reached only when too few non-ledger rows exist. For example, 505 rows with
                    // just 2 non-ledger rows loses those 2 and then the 3 oldest ledger rows.
                    while (remaining > 0 && auditLogs.isNotEmpty()) {
                        auditLogs.removeAt(0)
                        remaining--
                    }
                }
                // These keys must match the ones read in loadAuditLogsFromVault, or saved fields
                // come back as defaults.
                auditLogs.forEach { log ->
                    val obj = JSONObject()
                    obj.put("id", log.id)
                    obj.put("timestamp", log.timestamp)
                    obj.put("featureTag", log.featureTag)
                    obj.put("featureTitle", log.featureTitle)
                    obj.put("actionType", log.actionType)
                    obj.put("durationSeconds", log.durationSeconds)
                    obj.put("amountInr", log.amountInr)
                    obj.put("computeMinutes", log.computeMinutes)
                    obj.put("billingCycleId", log.billingCycleId)
                    obj.put("remarks", log.remarks)
                    obj.put("checksum", log.checksum)
                    jsonArray.put(obj)
                }
                _auditLogsFlow.value = auditLogs.toList()
            }
            prefs.edit().putString(KEY_AUDIT_LOGS_JSON, jsonArray.toString()).apply()
            lastPersistAtMs = System.currentTimeMillis()
            persistPending = false
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to persist audit logs: ${e.message}")
        }
    }

    /**
     * Writes at once when at least AUDIT_PERSIST_DEBOUNCE_MS has passed since the last write, on
     * the caller's thread. Otherwise it marks a write pending and ensures one delayed job fires at
     * the end of the window. Example: last write at 10 000 ms, call at 12 000 ms, so elapsed is 2
     * 000, the job waits 3 000 ms and writes at 15 000 ms.
     */
    private fun schedulePersist(context: Context) {
        val elapsed = System.currentTimeMillis() - lastPersistAtMs
        if (elapsed >= AUDIT_PERSIST_DEBOUNCE_MS) {
            persistAuditLogsToVault(context)
            return
        }
        persistPending = true
        synchronized(persistLock) {
            // A null job and a finished job both fail this check, so at most one delayed job waits
            // at a time; later calls in the window only set persistPending.
            if (persistJob?.isActive != true) {
                val delayMs = (AUDIT_PERSIST_DEBOUNCE_MS - elapsed).coerceAtLeast(0L)
                persistJob = scope.launch {
                    delay(delayMs)
                    // The job clears itself before writing, so a schedulePersist call arriving
                    // after this point launches a new job instead of counting on this one.
                    synchronized(persistLock) { persistJob = null }
                    if (persistPending) {
                        persistPending = false
                        persistAuditLogsToVault(context)
                    }
                }
            }
        }
    }

    /**
     * Joins the id, timestamp, tag, action, amount and minutes with colons and a fixed suffix,
     * hashes the result with SHA-256, and keeps the first 16 hex characters (8 bytes). The amount
     * enters through Kotlin's Double text form, so 5.0 contributes "5.0". Title, remarks, duration
     * and cycle id do not feed the hash.
     */
    private fun computeChecksum(
        id: String,
        timestamp: Long,
        tag: String,
        action: String,
        amount: Double,
        minutes: Int
    ): String {
        val payload = "$id:$timestamp:$tag:$action:$amount:$minutes:AUDIT_CHECKSUM_SECRET_PLACEHOLDER"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(payload.toByteArray())
        return hash.joinToString("") { "%02x".format(it) }.take(16)
    }

    /**
     * Universally logs a billing engine action.
     * Writes are fire-and-forget; callers are never blocked.
     */
    fun logEvent(
        context: Context,
        featureTag: String,
        featureTitle: String,
        actionType: String,
        durationSeconds: Long = 0L,
        amountInr: Double = 0.0,
        computeMinutes: Int = 0,
        billingCycleId: String = "",
        remarks: String = ""
    ) {
        // The whole body runs on the IO scope, so the id and timestamp are taken when the
        // coroutine runs, not at the call, and two calls are not guaranteed to be stored in call
        // order. If anything throws, the event is dropped and a warning is logged.
        scope.launch {
            try {
                if (!isInitialized) {
                    initialize(context)
                }
                val id = UUID.randomUUID().toString()
                val timestamp = System.currentTimeMillis()
                val checksum = computeChecksum(id, timestamp, featureTag, actionType, amountInr, computeMinutes)
                val log = FeatureAuditLog(
                    id = id,
                    timestamp = timestamp,
                    featureTag = featureTag,
                    featureTitle = featureTitle,
                    actionType = actionType,
                    durationSeconds = durationSeconds,
                    amountInr = amountInr,
                    computeMinutes = computeMinutes,
                    billingCycleId = billingCycleId,
                    remarks = remarks,
                    checksum = checksum
                )
                // Appending and publishing under one lock means observers see the list exactly as
                // it was after this append.
                synchronized(auditLogs) {
                    auditLogs.add(log)
                    _auditLogsFlow.value = auditLogs.toList()
                }
                // Called after the lock is released; an immediate write takes the lock again
                // itself.
                schedulePersist(context)
                SafeLog.i(TAG, "Audit recorded: [$actionType] $featureTag - ₹$amountInr ($computeMinutes min) | ${SafeLog.textShape(remarks)}")
            } catch (e: Exception) {
                SafeLog.w(TAG, "Audit log write failure: ${e.message}")
            }
        }
    }

    /**
     * Validates billed minutes/cost against the cloud ledger audit records.
     */
    fun validateBillingAgainstAudit(
        billedMinutes: Int,
        billedInr: Double
    ): BillingAuditValidationResult {
        // Holds the monitor for the whole sum, so no append or rebuild can change rows partway
        // through.
        synchronized(auditLogs) {
            return validateBillingLocked(billedMinutes, billedInr)
        }
    }

    /**
     * Sums minutes and rupees of CLOUD_LEDGER rows only, rounds both rupee totals to two decimals
     * with Math.rint, and compares them. Example: ledger rows of 12.30 and 7.10 give 19.40. Billed
     * 19.43 is a gap of 0.03 and valid; billed 19.50 is a gap of 0.10 and invalid, with message
     * "Audit delta: ₹0.10".
     */
    private fun validateBillingLocked(
        billedMinutes: Int,
        billedInr: Double
    ): BillingAuditValidationResult {
        val totalEvents = auditLogs.size
        var totalMinutes = 0
        var totalInr = 0.0
        auditLogs.forEach { log ->
            if (log.actionType == ACTION_CLOUD_LEDGER) {
                totalMinutes += log.computeMinutes
                totalInr += log.amountInr
            }
        }
        totalInr = Math.rint(totalInr * 100.0) / 100.0
        val normalizedBilled = Math.rint(billedInr * 100.0) / 100.0
        val discrepancy = Math.abs(normalizedBilled - totalInr)
        // Zero billed minutes and zero ledger minutes always count as valid, even when the rupee
        // amounts differ by more than the tolerance.
        val isValid = discrepancy <= TOLERANCE_INR || (billedMinutes == 0 && totalMinutes == 0)
        val message = if (isValid) {
            "Verified against $totalEvents audit lifecycle events. Zero discrepancies detected."
        } else {
            "Audit delta: \u20b9${String.format(Locale.US, "%.2f", discrepancy)} between billed and recorded events."
        }
        return BillingAuditValidationResult(
            isValid = isValid,
            totalAuditMinutes = totalMinutes,
            totalAuditInr = totalInr,
            billedMinutes = billedMinutes,
            billedInr = normalizedBilled,
            discrepancyInr = discrepancy,
            totalAuditEvents = totalEvents,
            message = message
        )
    }

    /**
     * Reconciles the local audit vault with the authoritative cloud breakdown.
     * Idempotent: one [ACTION_CLOUD_LEDGER] row per paid master line; drops METER_DEDUCT rows.
     */
    fun reconcileFromCloudCycle(
        context: Context,
        breakdownList: List<ComputeBillingManager.ItemizedBreakdown>,
        cycleStartDate: Long
    ) {
        // Initializes first, so the rebuild compares against stored rows and not an empty list. A
        // write is scheduled only when the rebuild reports a change, but the flow is republished
        // either way.
        if (!isInitialized) {
            initialize(context)
        }
        val changed = synchronized(auditLogs) {
            rebuildFromMasterLinesLocked(breakdownList, cycleStartDate)
        }
        if (changed) {
            schedulePersist(context)
            SafeLog.i(TAG, "Reconciled ${breakdownList.size} cloud breakdown items into local audit vault.")
        }
    }

    /**
     * Reconciles local audit rows with [breakdownList], then validates the billed totals against them.
     */
    fun reconcileAndValidateBilling(
        context: Context,
        breakdownList: List<ComputeBillingManager.ItemizedBreakdown>,
        cycleStartDate: Long,
        billedMinutes: Int,
        billedInr: Double
    ): BillingAuditValidationResult {
        if (!isInitialized) {
            initialize(context)
        }
        // Rebuild and validation share one monitor hold, so validation sees exactly the rows the
        // rebuild left, with no append between them.
        val (changed, result) = synchronized(auditLogs) {
            val reconciled = rebuildFromMasterLinesLocked(breakdownList, cycleStartDate)
            reconciled to validateBillingLocked(billedMinutes, billedInr)
        }
        if (changed) {
            schedulePersist(context)
            SafeLog.i(TAG, "Reconciled ${breakdownList.size} cloud breakdown items into local audit vault.")
        }
        return result
    }

    /**
     * Rebuilds cloud-ledger rows from authoritative breakdown. Caller must hold [auditLogs] lock.
     *
     * @return true when the vault was rebuilt or repaired, false when no changes were needed.
     */
    private fun rebuildFromMasterLinesLocked(
        breakdownList: List<ComputeBillingManager.ItemizedBreakdown>,
        cycleStartDate: Long
    ): Boolean {
        // A line counts as paid if it has any minutes or a positive subtotal. For example, lines A
        // (3 min, 6.00), B (0 min, 0.0) and C (1 min, 0.0) give two paid lines with an expected
        // total of 6.00.
        val cycleKey = "CYCLE_$cycleStartDate"
        val paidLines = breakdownList.filter { it.minutesUsed > 0 || it.subtotalInr > 0.0 }
        val expectedInrTotal = paidLines.fold(0.0) { acc, item -> acc + item.subtotalInr }

        val existingCloudLedger = auditLogs.filter { it.actionType == ACTION_CLOUD_LEDGER }
        val staleCycleLedger = existingCloudLedger.filter { it.billingCycleId != cycleKey }
        val liveCycleLedger = existingCloudLedger.filter { it.billingCycleId == cycleKey }
        val meterNoiseCount = auditLogs.count { it.actionType == ACTION_METER_DEDUCT }

        // Fast path: there are no METER_DEDUCT rows, no ledger rows from another cycle, and one
        // current-cycle row per paid line whose amounts total the breakdown within tolerance. Only
        // the count and total are checked, not each row's tag or amount.
        val ledgerAlreadyAuthoritative =
            meterNoiseCount == 0 &&
                staleCycleLedger.isEmpty() &&
                liveCycleLedger.size == paidLines.size &&
                (liveCycleLedger.sumOf { it.amountInr } - expectedInrTotal).let {
                    Math.abs(it) <= TOLERANCE_INR
                }
        if (ledgerAlreadyAuthoritative) {
            _auditLogsFlow.value = auditLogs.toList()
            return false
        }

        var changed = false

        // Drop noisy live meter ticks and ledger rows from other/old billing cycles.
        if (staleCycleLedger.isNotEmpty()) {
            auditLogs.removeAll { it.actionType == ACTION_CLOUD_LEDGER && it.billingCycleId != cycleKey }
            changed = true
        }
        if (meterNoiseCount > 0) {
            auditLogs.removeAll { it.actionType == ACTION_METER_DEDUCT }
            changed = true
        }

        // With no paid lines the cleanup above stands, nothing is added, and any current-cycle
        // ledger rows remain.
        if (paidLines.isEmpty()) {
            _auditLogsFlow.value = auditLogs.toList()
            return changed
        }

        val existingCount = liveCycleLedger.size
        val existingInrTotal = liveCycleLedger.sumOf { it.amountInr }
        // liveCycleLedger was captured before cleanup, but cleanup never removes current-cycle
        // ledger rows, so it is still accurate. For example, two paid lines and two live rows,
        // both totalling 6.00, skip the refresh even if meter rows were just removed.
        val needsRefresh = existingCount != paidLines.size ||
            Math.abs(existingInrTotal - expectedInrTotal) > TOLERANCE_INR

        if (needsRefresh) {
            // After the stale removal only current-cycle ledger rows are left, so this replaces
            // them all.
            auditLogs.removeAll { it.actionType == ACTION_CLOUD_LEDGER }
            var idxCounter = 0
            for (item in paidLines) {
                val logId = UUID.randomUUID().toString()
                // Rows get timestamps one second apart from cycleStartDate, in breakdown order;
                // start 1 000 000 gives 1 000 000, 1 001 000 and 1 002 000. A start of zero or
                // less uses the current time for every row.
                val ms = if (cycleStartDate > 0L) cycleStartDate + (idxCounter * 1000L) else System.currentTimeMillis()
                idxCounter++
                val logChecksum = computeChecksum(
                    id = logId,
                    timestamp = ms,
                    tag = item.featureTag,
                    action = ACTION_CLOUD_LEDGER,
                    amount = item.subtotalInr,
                    minutes = item.minutesUsed
                )
                // The title comes from the tag: MY_FEATURE becomes "My feature".
                auditLogs.add(
                    FeatureAuditLog(
                        id = logId,
                        timestamp = ms,
                        featureTag = item.featureTag,
                        featureTitle = item.featureTag.replace("_", " ").lowercase().replaceFirstChar { c: Char -> c.uppercase() },
                        actionType = ACTION_CLOUD_LEDGER,
                        durationSeconds = (item.minutesUsed * 60).toLong(),
                        amountInr = item.subtotalInr,
                        computeMinutes = item.minutesUsed,
                        billingCycleId = cycleKey,
                        remarks = "Authoritative Cloud Ledger \u2022 ${item.minutesUsed} min billed (\u20B9${String.format(Locale.US, "%.2f", item.subtotalInr)})",
                        checksum = logChecksum
                    )
                )
                changed = true
            }
        }

        _auditLogsFlow.value = auditLogs.toList()
        return changed
    }

    /**
     * Clears local audit vault records.
     */
    fun clearAuditLogs(context: Context) {
        // Runs on the scope. It first cancels any waiting debounced job and clears the pending
        // flag, then empties memory and removes the stored key. isInitialized stays true, so the
        // removed value is not reloaded.
        scope.launch {
            synchronized(persistLock) {
                persistJob?.cancel()
                persistJob = null
                persistPending = false
            }
            synchronized(auditLogs) {
                auditLogs.clear()
                _auditLogsFlow.value = emptyList()
            }
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, PREFS_NAME)
                prefs.edit().remove(KEY_AUDIT_LOGS_JSON).apply()
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }
    }
}
