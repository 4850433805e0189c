/*
 * Shows a full-screen lock for an unpaid bill that the back button cannot dismiss, and tries once,
 * by itself, to lift it. The composable picks the amount and currency to show from the billing
 * overview and keeps the screen's state in remembered values. It hands all of that to
 * renderLockScreenSurface for drawing. A single LaunchedEffect first refreshes a daily-sync lock,
 * then asks the master server about the account, and PaymentReconciliation.classify decides
 * whether to unlock, keep the lock with a message, or report the service as unreachable.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.ComputeBillingManager
import com.example.util.CurrencyHelper
import com.example.util.LicenseSecurityManager
import com.example.util.PaymentReconciliation
import com.example.util.PaymentWall
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * With the default no-op onPaymentSuccess, a passing check changes nothing on screen here;
 * isDailySyncLock turns on the cloud-sync step that runs before the server lookup.
 */
@Composable
fun OutstandingPaymentLockScreen(
    overview: ComputeBillingManager.BillingCycleOverview,
    isDailySyncLock: Boolean = false,
    onPaymentSuccess: () -> Unit = {}
) {
    // Block back navigation while the lock is shown
    BackHandler(enabled = true) {
        // Intentionally empty to block dismissal!
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // isDesign picks the Tron surface colour below and is also passed on to the renderer.
    val isDesign = WhoCallerThemeStyle.isTron()
    
    // The identity is resolved once per composition and reused by the automatic check through
    // sessionIdentity.
    val (userPhone, userEmail) = remember { ComputeBillingManager.getResolvedUserIdentity(context) }

    // First positive amount among total payable, outstanding, unbilled accrued and accrued
    val finalDisplayAmountInrFallback = when {
        // Example: totalPayableInr 0.0 and outstandingAmountInr 450.0 give 450.0; a negative value
        // is skipped the same as zero.
        overview.totalPayableInr > 0.0 -> overview.totalPayableInr
        overview.outstandingAmountInr > 0.0 -> overview.outstandingAmountInr
        overview.unbilledAccruedInr > 0.0 -> overview.unbilledAccruedInr
        overview.accruedAmountInr > 0.0 -> overview.accruedAmountInr
        else -> 0.0
    }

    // Keyed on overview, so the fallback chain runs again only when a new overview arrives; if no
    // source has a value, the result is an empty string.
    val currency = remember(overview) {
        var cur = overview.convertedAmounts.currency.takeIf { it.isNotBlank() } ?: overview.rateCardCurrency
        if (cur.isBlank()) {
            cur = CurrencyHelper.currentFigures().takeIf { it.isPublished }?.currency ?: ""
        }
        cur
    }
    val symbol = remember(overview) {
        // The symbol uses the same order of sources as the currency, but each is checked on its
        // own, so the two can come from different sources.
        var sym = overview.convertedAmounts.symbol.takeIf { it.isNotBlank() } ?: overview.rateCardSymbol
        if (sym.isBlank()) {
            sym = CurrencyHelper.currentFigures().takeIf { it.isPublished }?.symbol ?: ""
        }
        sym
    }

    // finalDisplayAmountInrFallback is not a key, but it is derived from overview alone, so it
    // cannot change without the key changing too.
    val formattedLocalAmount = remember(overview, currency, symbol) {
        PaymentWall.formatAmount(
            amountInr = finalDisplayAmountInrFallback,
            localCurrency = currency,
            localSymbol = symbol,
            convertedAmount = masterConvertedFigure(overview, finalDisplayAmountInrFallback)
        )
    }

    // Persist the one automatic check across rotation / backgrounding
    // (rememberSaveable), so exactly one runs per session.
    val hasAutoChecked = rememberSaveable { mutableStateOf(false) }
    val pendingStatus = rememberSaveable { mutableStateOf("") }
    // These use plain remember, so after rotation they reset to false or null, while pendingStatus
    // and hasSubmittedReference are restored.
    val isChecking = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val paymentReference = remember { mutableStateOf<String?>(null) }
    // Survives process death / rotation.
    val hasSubmittedReference = rememberSaveable { mutableStateOf(false) }
    val showReference = remember { mutableStateOf(false) }
    // Status line set by the automatic check below.
    val verificationStatus = remember { mutableStateOf<String?>(null) }

    // Reconcile with the master server once per lock-screen session;
    // hasAutoChecked keeps the check from repeating after rotation.
    LaunchedEffect(Unit) {
        if (readAutoChecked(hasAutoChecked)) return@LaunchedEffect
        // The flag is set before any suspending work, so a rotation during the calls below does
        // not start a second check.
        writeAutoChecked(hasAutoChecked, true)

        // Any failure in the automatic check is logged instead of crashing.
        try {
            // A daily-sync lock lifts on its own once the cloud sync is no longer expired.
            if (isDailySyncLock) {
                // The sync work runs on the IO dispatcher; the expiry test right after it decides
                // whether the lock lifts without asking the server.
                withContext(Dispatchers.IO) { dailySyncLockWork(context) }
                if (!ComputeBillingManager.isDailyCloudSyncExpired(context)) {
                    // Brief pause before unlocking
                    delay(300)
                    onPaymentSuccess()
                    return@LaunchedEffect
                }
            }

            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            val (lookupPhone, lookupEmail) = sessionIdentity(userPhone, userEmail)
            val outcome = withContext(Dispatchers.IO) {
                fetchMasterAnswer(context, deviceId, lookupPhone, lookupEmail)
            }
            // Of the three answer kinds, only ACCOUNT_CLEAR reaches onPaymentSuccess, and only
            // after it marks the payment as settled locally and forces a cloud sync.
            when (PaymentReconciliation.classify(outcome.httpSuccessful, outcome.body)) {
                PaymentReconciliation.AnswerKind.ACCOUNT_CLEAR -> {
                    ComputeBillingManager.markPaymentSettledLocally(context)
                    ComputeBillingManager.syncWithCloud(context, true)
                    // Brief pause before unlocking
                    delay(300)
                }
                PaymentReconciliation.AnswerKind.MONEY_OWED -> {
                    // The master answer says money is owed: keep the lock.
                    setVerificationStatus(verificationStatus, "Your bill is still open, and the amount is shown above. If you have already paid, add your payment reference below and we will match it right away.")
                    return@LaunchedEffect
                }
                PaymentReconciliation.AnswerKind.SERVICE_UNAVAILABLE -> {
                    // Fail loud and never retry in a loop.
                    setVerificationStatus(verificationStatus, "We could not reach your billing service just now. Please try again in a moment.")
                    return@LaunchedEffect
                }
            }

            onPaymentSuccess()
        } catch (e: Exception) {
            // Any exception, including one from onPaymentSuccess, ends the check here; the lock
            // stays, and because hasAutoChecked is already true, no automatic retry follows.
            SafeLog.w("OutstandingPaymentLockScreen", "Something in this part did not work", e)
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = if (isDesign) TronSurface else MaterialTheme.colorScheme.background
    ) {
        // The state holders are passed as MutableState objects, so the renderer can read and
        // change them, and scope lets it launch its own coroutines.
        renderLockScreenSurface(
            isDesign, isDailySyncLock, onPaymentSuccess, scope, context,
            finalDisplayAmountInrFallback, formattedLocalAmount,
            pendingStatus, hasSubmittedReference, overview,
            currency, symbol, paymentReference, verificationStatus,
            isSubmitting, isChecking, showReference
        )
    }
}
