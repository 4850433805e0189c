/*
 * Supports the outstanding-payment lock screen by working out who the signed-in user is, getting
 * their session credential, asking the master billing service about the device's payment position,
 * and building the invoice of what is owed. The phone and email chosen by sessionIdentity and the
 * credential from sessionCredential feed askTheMaster, which performs a blocking HTTP call through
 * the pinned client. buildTheInvoice is separate and depends only on the two billing snapshots it
 * is given.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.AppConfig
import com.example.util.ComputeBillingManager
import com.example.util.PaymentGatewayHelper
import com.example.util.PaymentReconciliation
import com.example.util.PaymentWall
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import com.example.util.UnifiedBillingEngine
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronTextBody
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CurrencyHelper
import com.example.util.LicenseSecurityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import kotlinx.coroutines.launch
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.ResponsiveUtils
import com.example.ui.theme.TronLabelFontFamily
import com.example.ui.theme.TronOrbitronFamily
import com.example.ui.theme.TronRed
import kotlinx.coroutines.CoroutineScope
import android.app.Activity
import com.example.ui.components.TronConsoleNotifier

/** Shown when money is still owed. */
private const val MONEY_STILL_OWED_MESSAGE =
    "Your bill is still open, and the amount is shown above. If you have " +
        "already paid, add your payment reference below and we will match it " +
        "right away."

/** Shown when the master service could not be reached at all. */
private const val SERVICE_UNAVAILABLE_MESSAGE =
    "We could not reach your billing service just now. Please try again in a moment."

/**
 * The signed-in user's phone and email, preferring the saved profile and falling back to the
 * resolved values when the profile's are blank.
 */
private fun sessionIdentity(
    resolvedPhone: String,
    resolvedEmail: String
): Pair<String, String> {
    // With no signed-in profile, both values come from the resolved arguments, trimmed.
    val profile = SessionAuthManager.currentUser.value
    // A blank or whitespace-only profile phone counts as missing, so "  " falls back to the
    // resolved phone.
    val phone = profile?.phoneNumber?.trim().orEmpty().ifBlank { resolvedPhone.trim() }
    val email = profile?.email?.trim().orEmpty().ifBlank { resolvedEmail.trim() }
    return phone to email
}

/**
 * The user's session credential, renewed first if needed. Renewal is best-effort: when it
 * does not succeed, the current credential is returned.
 */
private suspend fun sessionCredential(context: Context): String {
    // Read before renewal so that a failed or throwing renewal can still return the credential
    // held at entry, which is blank when no user is signed in.
    val current = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
    return try {
        // When renewal reports success, the token is read again because renewal may have replaced
        // the stored user.
        if (SessionAuthManager.ensureValidCloudSession(context)) {
            SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        } else {
            current
        }
    } catch (error: Exception) {
        SafeLog.w(
            "OutstandingPaymentLockScreen",
            "The session could not be renewed before the account was checked",
            error
        )
        // Any exception from renewal is logged and swallowed, so the caller never sees it.
        current
    }
}

/**
 * Ask the master service about this device's payment position. The call goes through
 * PaymentReconciliation's askWithRenewedSession, which is given a way to renew the session.
 */
private suspend fun askTheMaster(
    context: Context,
    deviceId: String,
    phone: String,
    email: String,
    paymentId: String
): PaymentReconciliation.MasterResponse {
    // May be blank; askWithRenewedSession receives it unchanged.
    val bearerToken = sessionCredential(context)
    // callService builds a new request for whichever token it is handed, and the response is
    // turned into a MasterResponse inside use, so the connection is closed before the response is
    // returned.
    return PaymentReconciliation.askWithRenewedSession(
        initialToken = bearerToken,
        renewSession = { PaymentGatewayHelper.renewSession(context) },
        ask = { token ->
            val request = PaymentReconciliation.buildReconcileGetRequest(
                apiUrl = AppConfig.getCloudApiUrl(),
                sessionToken = token,
                deviceId = deviceId,
                phone = phone,
                email = email,
                paymentId = paymentId
            )
            AppConfig.buildPinnedClient().newCall(request).execute().use { response ->
                PaymentReconciliation.MasterResponse(
                    httpSuccessful = response.isSuccessful,
                    statusCode = response.code,
                    body = response.body?.string().orEmpty()
                )
            }
        }
    )
}

/**
 * Build the invoice for what is owed. With a live payable amount, the used services are
 * itemised without the seat tags, and the seat subtotal is passed separately. Otherwise the
 * unpaid stored invoices are listed against the stored outstanding amount.
 */
private fun buildTheInvoice(
    billingCycle: ComputeBillingManager.BillingCycleOverview,
    billingSummary: UnifiedBillingEngine.UnifiedBillingSummary
): PaymentWall.Invoice {
    // Seat services are left out of the itemised lines.
    val seatTags = setOf("STAFF_MEMBER_SEAT", "FAMILY_MEMBER_WARD")
    // A payable total of exactly 0.0 or less selects the stored-invoice branch.
    return if (billingCycle.totalPayableInr > 0.0) {
        val lines = billingSummary.activeOrUsedServices
            .filterNot { it.featureTag in seatTags }
            .map { PaymentWall.UsageLine(title = it.title, amountInr = it.effectiveSubtotalInr) }
        PaymentWall.buildInvoiceLines(
            usageLines = lines,
            publishedUsageSubtotalInr = billingCycle.computeSubtotalInr,
            publishedSeatSubtotalInr = billingCycle.seatSubtotalInr,
            publishedPreTaxTotalInr = billingCycle.accruedAmountInr,
            publishedTotalInr = billingCycle.totalPayableInr
        )
    } else {
        // Status is trimmed and upper-cased, so " paid" counts as paid. Only invoices with a
        // positive amount are kept. For example, 300 UNPAID, 200 "paid" and 0 OPEN give one line
        // of 300.
        val lines = billingCycle.pastInvoices
            .filter { it.status.trim().uppercase(Locale.ROOT) != "PAID" && it.totalAmountInr > 0.0 }
            .map { invoice ->
                // Fall back to the invoice id when no issue date is known.
                val label = if (invoice.issuedAtFormatted.isNotBlank()) {
                    "Your bill for ${invoice.issuedAtFormatted}"
                } else {
                    "Your bill ${invoice.invoiceId}"
                }
                PaymentWall.UsageLine(title = label, amountInr = invoice.totalAmountInr)
            }
        // This sum is reported as the compute subtotal, while the accrued and payable amounts come
        // from the stored outstanding figure, so the two can differ.
        val sum = lines.sumOf { it.amountInr }
        PaymentWall.buildInvoiceLines(
            usageLines = lines,
            publishedUsageSubtotalInr = sum,
            publishedSeatSubtotalInr = 0.0,
            publishedPreTaxTotalInr = billingCycle.outstandingAmountInr,
            publishedTotalInr = billingCycle.outstandingAmountInr
        )
    }
}

/*
 * Draws one label and value line of a bill, either as glowing neon text or as plain Material text
 * depending on a flag, with the label taking the spare width and the value pinned to the right.
 */
// Draws one labelled line of the bill, with the label and value side by side and the
// neon styling chosen by the flag.
@Composable
private fun BillLineRow(label: String, value: String, isNeon: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this inner row get measured after the spacer and the value, so it takes
        // only the width they leave; a long label then wraps inside that space while the value
        // keeps its natural width.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (isNeon) {
                // The label's glow is fainter and smaller (alpha 0.3, radius 5dp) than the value's
                // (alpha 0.55, radius 7dp), so the value reads as the stronger element.
                com.example.ui.components.TronNeonText(
                    text = label,
                    color = TronTextBody,
                    glowColor = TronGold.copy(alpha = 0.3f),
                    style = com.example.ui.theme.TronType.body.copy(fontSize = com.example.ui.theme.AppTokens.Type.labelMd, lineHeight = 18.sp),
                    glowRadius = 5.dp
                )
            } else {
                // The plain branch takes its colours from the current Material colour scheme
                // rather than the fixed neon colours.
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        
        // This fixed 10dp gap keeps the label and value apart even when the label fills all of its
        // weighted width.
        Spacer(modifier = Modifier.width(10.dp))
        
        if (isNeon) {
            // The value uses the same font size and 18sp line height as the neon label, so both
            // baselines stay level within the row.
            com.example.ui.components.TronNeonText(
                text = value,
                color = TronGoldBright,
                glowColor = TronGold.copy(alpha = 0.55f),
                style = com.example.ui.theme.TronType.meta.copy(fontSize = com.example.ui.theme.AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 7.dp
            )
        } else {
            // The explicit fontFamily argument overrides the family from bodySmall, and the bold
            // copy sets the weight apart from the plain label.
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = com.example.ui.theme.TronOrbitronFamily,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            )
        }
    }
}

/*
 * Shows a full-screen lock for an unpaid bill that the back button cannot dismiss, and tries once,
 * by itself, to lift it. The composable picks the amount and currency to show from the billing
 * overview and keeps the screen's state in remembered values. It hands all of that to
 * renderLockScreenSurface for drawing. A single LaunchedEffect first refreshes a daily-sync lock,
 * then asks the master server about the account, and PaymentReconciliation.classify decides
 * whether to unlock, keep the lock with a message, or report the service as unreachable.
 */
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
            currency = currency,
            symbol = symbol,
            publishedConvertedAmount = masterConvertedFigure(overview, finalDisplayAmountInrFallback)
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
        if (readFlag(hasAutoChecked)) return@LaunchedEffect
        // The flag is set before any suspending work, so a rotation during the calls below does
        // not start a second check.
        writeFlag(hasAutoChecked, true)

        // Any failure in the automatic check is logged instead of crashing.
        try {
            // A daily-sync lock lifts on its own once the cloud sync is no longer expired.
            if (isDailySyncLock) {
                // The sync work runs on the IO dispatcher; the expiry test right after it decides
                // whether the lock lifts without asking the server.
                withContext(Dispatchers.IO) { syncBillingState(context) }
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
                requestMasterAnswer(context, deviceId, lookupPhone, lookupEmail)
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
                    verificationStatus.value = MONEY_STILL_OWED_MESSAGE
                    return@LaunchedEffect
                }
                PaymentReconciliation.AnswerKind.SERVICE_UNAVAILABLE -> {
                    // Fail loud and never retry in a loop.
                    verificationStatus.value = SERVICE_UNAVAILABLE_MESSAGE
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
        OutstandingPaymentLockContent(
            isDesign, isDailySyncLock, onPaymentSuccess, scope, context,
            finalDisplayAmountInrFallback, formattedLocalAmount,
            pendingStatus, hasSubmittedReference, overview,
            currencySymbol = symbol, currencyCode = currency,
            primaryBannerState = paymentReference, secondaryBannerState = verificationStatus,
            checkInBusyState = isSubmitting, pendingRefState = isChecking, busyState = showReference
        )
    }
}

/*
 * Maps an INR amount onto the matching figure in an overview's convertedAmounts by checking the
 * outstanding, accrued, compute and seat totals.
 */
// Picks the converted figure whose INR amount matches the given amount, or null when none matches.
private fun masterConvertedFigure(
    overview: ComputeBillingManager.BillingCycleOverview,
    amountMatching: Double
): Double? {
    val conv = overview.convertedAmounts
    // The first match within 0.01 wins, so equal totals resolve to outstanding first, and amounts
    // of zero or below always give null. For example, 250.004 against an outstanding 250.0 returns
    // conv.outstanding.
    return when {
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.outstandingAmountInr) < 0.01 -> conv.outstanding
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.accruedAmountInr) < 0.01 -> conv.total
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.computeSubtotalInr) < 0.01 -> conv.computeSubtotal
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.seatSubtotalInr) < 0.01 -> conv.seatSubtotal
        else -> null
    }
}

/* ── Shared row content for the pay and verify buttons ────────────────────
 * Cyber mode swaps the Material text for Tron neon text and gold glyphs. */

@Composable
private fun RowScope.PayButtonContent(
    cyberpunk: Boolean,
    amount: String?,
    isWaiting: Boolean
) {
    // The waiting branch replaces the card icon with a small spinner. That keeps the button's
    // icon-plus-text shape while the bank step is pending.
    if (isWaiting) {
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.sm),
            strokeWidth = 2.dp,
            color = if (cyberpunk) TronGoldBright else Color.White,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            TronNeonText(
                text = "WAITING FOR YOUR BANK",
                color = TronGoldBright.copy(alpha = 0.6f),
                glowColor = TronGold.copy(alpha = 0.5f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
                glowRadius = 8.dp,
            )
        } else {
            Text(
                text = "Waiting for your bank…",
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
                color = Color.White,
            )
        }
    } else {
        // The Material text below is always white regardless of theme, while this icon uses
        // onPrimary in Material mode.
        TronIcon(
            imageVector = Icons.Filled.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.md),
            tint = if (cyberpunk) TronGoldBright
            else MaterialTheme.colorScheme.onPrimary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            // The amount is interpolated directly: a label of "1,200" gives "PAY 1,200", and null
            // gives "PAY YOUR BILL". In Material mode the same inputs give "Pay 1,200 via
            // Razorpay" and "Pay your bill via Razorpay".
            TronNeonText(
                text = "PAY ${amount ?: "YOUR BILL"}",
                color = TronGoldBright,
                glowColor = TronGold.copy(alpha = 0.65f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
                glowRadius = 9.dp,
            )
        } else {
            Text(
                text = "Pay ${amount ?: "your bill"} via Razorpay",
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
                color = Color.White,
            )
        }
    }
}

/**
 * Mirrors PayButtonContent for the outlined button: a spinner plus checking text while isChecking
 * is true, otherwise a refresh icon plus the verify label. It uses primary instead of white, since
 * the outlined button has no filled background.
 */
@Composable
private fun RowScope.VerifyButtonContent(
    cyberpunk: Boolean,
    isChecking: Boolean
) {
    if (isChecking) {
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.sm),
            strokeWidth = 2.dp,
            color = if (cyberpunk) TronGoldBright else MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            TronNeonText(
                text = "CHECKING YOUR PAYMENT",
                color = TronGoldBright.copy(alpha = 0.6f),
                glowColor = TronGold.copy(alpha = 0.5f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 7.dp,
            )
        } else {
            // With no style given, this text takes the button's default content style, unlike the
            // idle label, which sets bodyMedium SemiBold.
            Text("Verifying with Razorpay...")
        }
    } else {
        // The refresh icon uses the small icon token, while the pay button's card icon uses the
        // medium one, so the secondary action reads as lighter.
        TronIcon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = if (cyberpunk) TronGoldBright
            else MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            TronNeonText(
                text = "VERIFY PAYMENT / REFRESH",
                color = TronGoldBright,
                glowColor = TronGold.copy(alpha = 0.5f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 7.dp,
            )
        } else {
            Text(
                "Verify Payment / Refresh",
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                ),
            )
        }
    }
}

/*
 * Renders the full-screen notice shown when the account owes money or has missed its daily cloud
 * check-in. It comes in two skins: a neon HUD look when isLocked is true and plain Material
 * otherwise. Nearly every element branches on isLocked for styling and on isDailyCheckIn for
 * wording. The caller owns all the MutableState holders (payment ID, banners, busy flags, pending
 * reference, notice dismissal). This composable reads them to render and hands them to the tap
 * handlers onCheckInTapped, onPayTapped and onUpiTapped, whose writes come back through
 * recomposition. The charge breakdown is built from overview through
 * UnifiedBillingEngine.calculate, buildTheInvoice and PaymentWall.formatAmount, and it is shown
 * only when it sums to dueAmount.
 */
/*
 * Content of the outstanding-payment lock screen: the bill figures, the
 * status banners and the payment actions.
 */
@Composable
fun OutstandingPaymentLockContent(
    isLocked: Boolean,
    isDailyCheckIn: Boolean,
    onRecheck: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    dueAmount: Double,
    dueAmountText: String?,
    paymentIdState: MutableState<String>,
    noticeDismissedState: MutableState<Boolean>,
    overview: ComputeBillingManager.BillingCycleOverview,
    currencySymbol: String,
    currencyCode: String,
    primaryBannerState: MutableState<String?>,
    secondaryBannerState: MutableState<String?>,
    checkInBusyState: MutableState<Boolean>,
    pendingRefState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    // The outer Box draws its children in declaration order. The HUD background therefore sits
    // behind the content column, and the HUD overlay, added last, is painted over it. The status
    // and navigation bar paddings keep every element clear of the system bars before the 20dp and
    // 24dp margins are applied.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
    // The background layer exists only in the locked skin. In the plain skin the theme's own
    // window background shows through behind the column.
    if (isLocked) {
        com.example.ui.components.TronHudBackground(modifier = Modifier.fillMaxSize())
    }
    // Width is capped at 520dp, so on tablets and in landscape the cards stay a readable width and
    // are centred by the parent Box. verticalScroll keeps every card and button reachable on short
    // screens or with large font scaling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Accent colour used by the plain (non-HUD) styling.
        val tronRed = if (isLocked) TronRed else if (isDailyCheckIn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        // Refresh is used for the check-in case and Lock for the payment case. The choice ignores
        // isLocked, so both skins show the same glyph for the same situation.
        val heroIcon = if (isDailyCheckIn) Icons.Filled.Refresh else Icons.Filled.Lock
        // The outer hero plate is a radiant rounded plate in the HUD skin. In the plain skin it is
        // a faint circle tinted with tronRed at 12% alpha, which means primary for check-in and
        // error for a payment due.
        val heroCirclePlate = if (isLocked) {
            Modifier.tronRadiantPlate(
                radius = 18.dp,
                backgroundColor = com.example.ui.theme.TronRed.copy(alpha = 0.14f),
                baseBorderColor = com.example.ui.theme.TronGold,
                highlightBorderColor = com.example.ui.theme.TronGoldBright,
                sweepColor = com.example.ui.theme.TronRed
            )
        } else {
            Modifier
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(tronRed.copy(alpha = 0.12f))
        }
        // The hero is two nested boxes. The 80dp outer plate holds a 54dp inner plate, which holds
        // a 30dp icon, all centred. That leaves a ring of outer plate (80 - 54) / 2 = 13dp wide
        // around the inner one.
        Box(
            modifier = Modifier
                .size(80.dp)
                .then(heroCirclePlate),
            contentAlignment = Alignment.Center
        ) {
            // The inner plate is the solid part of the hero. In the HUD skin its rail is red
            // instead of gold. In the plain skin it is a fully opaque tronRed circle, so the icon
            // on it is tinted white.
            val iconCirclePlate = if (isLocked) {
                Modifier.tronRadiantPlate(
                    radius = 14.dp,
                    backgroundColor = com.example.ui.theme.TronRed.copy(alpha = 0.22f),
                    baseBorderColor = com.example.ui.theme.TronRed,
                    highlightBorderColor = com.example.ui.theme.TronGoldBright,
                    sweepColor = com.example.ui.theme.TronRed
                )
            } else {
                Modifier
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(tronRed)
            }
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .then(iconCirclePlate),
                contentAlignment = Alignment.Center
            ) {
                // The icon is gold-bright on the HUD plate and white on the plain circle.
                // contentDescription is set so screen readers announce which kind of lock applies.
                TronIcon(
                    imageVector = heroIcon,
                    contentDescription = if (isDailyCheckIn) "Daily check-in required" else "App access locked",
                    modifier = Modifier.size(30.dp),
                    tint = if (isLocked) com.example.ui.theme.TronGoldBright else Color.White
                )
            }
        }
        Spacer(Modifier.height(16.dp))
                // The wording for each case is written out separately in both skins. A copy change
                // to the title has to be made in both branches to keep them consistent.
                if (isLocked) {
            TronNeonText(
                text = if (isDailyCheckIn) "DAILY CHECK-IN REQUIRED" else "OUTSTANDING PAYMENT DUE",
                glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.6f),
                color = com.example.ui.theme.TronText,
                style = TronType.displayName.copy(
                    fontSize = AppTokens.Type.titleLg,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp
                ),
                glowRadius = 12.dp
            )
        } else {
            // The plain-skin title uses the theme's onBackground colour rather than tronRed, so
            // only the hero and labels carry the accent.
            Text(
                text = if (isDailyCheckIn) "Cloud Meter Sync Required" else "Outstanding Payment Due",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.ExtraBold
                ),
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(6.dp))

        // remember has no keys, so the hours since the last cloud sync are read once when this
        // composable enters composition. The figure in the body text does not advance while the
        // screen stays open. It is also read in the payment case, where it is not displayed.
        val hoursOffline = remember { ComputeBillingManager.getHoursSinceLastCloudSync(context) }
        // The check-in body interpolates hoursOffline directly. The payment body is fixed text and
        // does not mention the amount, which is shown in the card below.
        val bodyText = if (isDailyCheckIn) {
            "Your device has been offline for $hoursOffline hours. Ringmark checks in with your account once a day so your protections and your bill are always up to date. Connect to the internet and tap sync to restore access."
        } else {
            "App access is temporarily locked while your bill is being settled. Complete payment to instantly unlock all features."
        }
        // The HUD body uses a smaller halo (5dp) and a dim glow than the title, so long body text
        // stays legible.
        if (isLocked) {
            TronNeonText(
                text = bodyText,
                glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.22f),
                color = com.example.ui.theme.TronTextBody,
                style = TronType.body.copy(
                    fontSize = AppTokens.Type.labelMd,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                ),
                glowRadius = 5.dp
            )
        } else {
            Text(
                text = bodyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }

        // These spacers set the vertical rhythm between sections. Changing them moves every card
        // below.
        Spacer(Modifier.height(20.dp))

        // In the HUD skin the card container is transparent and the tronRadiantPlate modifier
        // supplies the visible fill and rails. The cut-corner shape only clips content. In the
        // plain skin the shared card shape and a half-transparent surfaceVariant do that job.
        val dueCardShape = if (isLocked) TronCutShape(16.dp) else com.example.ui.theme.AppShape.card
        val dueCardColors = CardDefaults.cardColors(
            containerColor = if (isLocked) Color.Transparent
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
        // The radiant plate is chained with then only in the HUD skin. The plain branch adds an
        // empty Modifier, so the card's own colours are all that show.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isLocked) Modifier.tronRadiantPlate(radius = 16.dp, backgroundColor = com.example.ui.theme.TronSurface.copy(alpha = 0.94f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGoldBright, sweepColor = com.example.ui.theme.TronRed) else Modifier),
            shape = dueCardShape,
            colors = dueCardColors
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The card label uses the same two-skin pattern. In the plain check-in case it
                // reads as a reconciliation heading rather than a check-in heading.
                if (isLocked) {
                    TronNeonText(
                        text = if (isDailyCheckIn) "DAILY CHECK-IN" else "TOTAL AMOUNT DUE",
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.5f),
                        color = com.example.ui.theme.TronGoldBright,
                        style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, textAlign = TextAlign.Center, lineHeight = 20.sp),
                        glowRadius = 8.dp
                    )
                } else {
                    Text(
                        text = if (isDailyCheckIn) "DAILY METER RECONCILIATION" else "TOTAL AMOUNT DUE",
                        color = tronRed,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                }
                // A 4dp gap is kept between the label and the large figure.
                Spacer(Modifier.height(4.dp))
                // The first matching case picks the large figure. Check-in always shows the
                // missed-interval wording, whatever the amount. Otherwise the formatted text is
                // shown only when dueAmount is above zero and dueAmountText is non-null. For
                // example, dueAmount 0.0 with text present shows "pending verification", and
                // dueAmount 499.5 with null text also shows it.
                val amountDisplayText = if (isDailyCheckIn) {
                    if (isLocked) "DAILY CHECK-IN MISSED" else "24h Sync Interval Exceeded"
                } else if (dueAmount > 0.0 && dueAmountText != null) {
                    dueAmountText
                } else {
                    if (isLocked) "AMOUNT PENDING VERIFICATION" else "Amount pending verification"
                }
                // On compact screens the figure drops from 28sp to 22sp. Line height follows, 26sp
                // against 32sp, keeping the same 4sp of leading in both sizes.
                if (isLocked) {
                    TronNeonText(
                        text = amountDisplayText,
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.65f),
                        color = com.example.ui.theme.TronText,
                        style = TronType.displayNumber.copy(fontSize = if (ResponsiveUtils.isCompact) 22.sp else 28.sp, textAlign = TextAlign.Center, lineHeight = if (ResponsiveUtils.isCompact) 26.sp else 32.sp),
                        glowRadius = 14.dp
                    )
                } else {
                    // The plain skin swaps font family by case. The label family is used for the
                    // check-in sentence and the Orbitron family for a currency amount.
                    Text(
                        text = amountDisplayText,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = if (ResponsiveUtils.isCompact) 22.sp else 28.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = if (isDailyCheckIn) TronLabelFontFamily else TronOrbitronFamily,
                        textAlign = TextAlign.Center
                    )
                }
                // A 6dp gap separates the figure from the status badge below it.
                Spacer(Modifier.height(6.dp))
                // The badge wording comes from the first true branch, so precedence matters. An
                // overdue cycle that has also hit its usage limit shows CYCLE OVERDUE. A cycle
                // that is not overdue and has not hit its limit shows INVOICE PENDING. Only
                // not-overdue with the limit reached gives USAGE LIMIT REACHED.
                val usageDescription = when {
                    isDailyCheckIn -> "OFFLINE LIMIT REACHED"
                    overview.isOverdue -> "CYCLE OVERDUE"
                    !overview.isUsageLimitReached -> "INVOICE PENDING"
                    else -> "USAGE LIMIT REACHED"
                }
                // The badge is a small radiant plate in the HUD skin and a pill clipped to a
                // circle with a 15% tronRed tint in the plain skin. padding comes after the
                // background modifiers, so the tint covers the padded area and the icon and text
                // are inset within it.
                Row(
                    modifier = Modifier
                        .then(if (isLocked) Modifier.tronRadiantPlate(radius = 8.dp, backgroundColor = com.example.ui.theme.TronRed.copy(alpha = 0.16f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGoldBright.copy(alpha = 0.9f), sweepColor = com.example.ui.theme.TronRed) else Modifier.clip(androidx.compose.foundation.shape.CircleShape).background(tronRed.copy(alpha = 0.15f)))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge icon is decorative, so its contentDescription is null. The text
                    // beside it carries the meaning for accessibility.
                    val badgeIcon = if (isDailyCheckIn) Icons.Filled.Refresh else Icons.Filled.Warning
                    TronIcon(
                        imageVector = badgeIcon,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = if (isLocked) com.example.ui.theme.TronGoldBright else tronRed
                    )
                    // A fixed 6dp gap separates the 13dp badge icon from the badge text.
                    Spacer(Modifier.width(6.dp))
                    if (isLocked) {
                        TronNeonText(
                            text = usageDescription,
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.45f),
                            color = com.example.ui.theme.TronGoldBright,
                            style = TronType.hudCaption.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 16.sp),
                            glowRadius = 6.dp
                        )
                    } else {
                        Text(
                            text = usageDescription,
                            color = tronRed,
                            fontWeight = FontWeight.Bold,
                            fontSize = AppTokens.Type.labelMd
                        )
                    }
                }

                // The figures above are the last ones received for the account,
                // not necessarily what is true right now.
                if (!overview.isFiguresRefreshed && !isDailyCheckIn) {
                    // This note is skipped in the check-in case because that case shows no bill
                    // figures. It appears only when overview.isFiguresRefreshed is false.
                    Spacer(Modifier.height(10.dp))
                    if (isLocked) {
                        TronNeonText(
                            text = "These are the last figures we received for your account. We could not reach it just now, so please try again in a moment.",
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.22f),
                            color = com.example.ui.theme.TronTextSecondary,
                            style = TronType.body.copy(fontSize = AppTokens.Type.labelMd, textAlign = TextAlign.Center, lineHeight = 18.sp),
                            glowRadius = 5.dp
                        )
                    } else {
                        Text(
                            text = "These are the last figures we received for your account. We could not reach it just now, so please try again in a moment.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // A 16dp gap separates the due card from the breakdown card.
        Spacer(Modifier.height(16.dp))

        // Formula of charges — cards follow the Tron Call Panel language.
        val breakdownCardShape = if (isLocked) TronCutShape(14.dp) else com.example.ui.theme.AppShape.card
        val breakdownContainerColor = if (isLocked) Color.Transparent
            else MaterialTheme.colorScheme.surface
        // The breakdown card uses the same skin switch as the due card, with a 14dp corner instead
        // of 16dp.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isLocked) Modifier.tronRadiantPlate(radius = 14.dp, backgroundColor = com.example.ui.theme.TronSurface.copy(alpha = 0.94f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGoldBright, sweepColor = com.example.ui.theme.TronRed) else Modifier),
            shape = breakdownCardShape,
            colors = CardDefaults.cardColors(containerColor = breakdownContainerColor)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The breakdown heading is left-aligned, unlike the centred due card, because the
                // column below uses Alignment.Start.
                if (isLocked) {
                    TronNeonText(
                        text = "WHAT YOU ARE BEING CHARGED FOR",
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.5f),
                        color = com.example.ui.theme.TronGoldBright,
                        style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
                        glowRadius = 8.dp
                    )
                } else {
                    Text(
                        text = "What you are being charged for",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
                Spacer(Modifier.height(12.dp))

                // The summary is recomputed only when overview changes by equality. Recompositions
                // caused by banners or busy flags reuse the cached result.
                val billSummary = remember(overview) {
                    UnifiedBillingEngine.calculate(overview)
                }
                // The invoice is built from both the overview and the engine's summary, and it is
                // rebuilt when either changes.
                val invoiceResult = remember(overview, billSummary) {
                    buildTheInvoice(overview, billSummary)
                }

                // Each invoice line is formatted with the caller's currency symbol and code, plus
                // a converted figure from masterConvertedFigure. Lines for which
                // PaymentWall.formatAmount returns null are dropped by mapNotNull. Each BillLine
                // keeps the raw amountInr so the sum can be checked below. invoiceResult derives
                // only from overview, so the keys used here cover its changes.
                val lineItems = remember(overview, currencySymbol, currencyCode) {
                    invoiceResult.lines.mapNotNull { line ->
                        PaymentWall.formatAmount(
                            amountInr = line.amountInr,
                            currency = currencyCode,
                            symbol = currencySymbol,
                            publishedConvertedAmount = masterConvertedFigure(overview, line.amountInr)
                        )?.let { BillLine(line.title, it, line.amountInr) }
                    }
                }
                val linesAddUpToTotal = lineItems.isNotEmpty() &&
                    kotlin.math.abs(lineItems.sumOf { it.amountInr } - dueAmount) < 0.01
                // Both conditions must hold: buildTheInvoice must report the invoice complete, and
                // the formatted lines must add up to dueAmount. If either fails, the placeholder
                // message is shown instead of the lines.
                val showBreakdown = invoiceResult.isComplete && linesAddUpToTotal
                // One-off effect that receives whether the breakdown is shown.
                val breakdownSentState = remember { mutableStateOf(false) }
                // Because the effect is keyed on Unit, it runs once each time this composable
                // enters composition. recordTheBreakdown therefore receives showBreakdown as
                // computed on that first pass, and later changes to overview do not re-run it. It
                // also gets the remembered breakdownSentState holder, which it may write.
                LaunchedEffect(Unit) { recordTheBreakdown(showBreakdown, context, breakdownSentState) }
                // Rows are drawn in invoice order. Each row gets the line title, the already
                // formatted amount and the skin flag.
                if (showBreakdown) {
                    lineItems.forEach { item -> BillLineRow(item.title, item.formattedAmount, isLocked) }
                } else {
                    // Never show a breakdown that does not add up to the number above.
                                        if (isLocked) {
                        // The placeholder text is the same in both skins. Only its styling
                        // differs.
                        TronNeonText(
                            text = "We are updating the breakdown of your bill, so that every line adds up to the amount you owe. It will appear here in a moment.",
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.22f),
                            color = com.example.ui.theme.TronTextSecondary,
                            style = TronType.body.copy(fontSize = AppTokens.Type.labelMd, textAlign = TextAlign.Center, lineHeight = 18.sp),
                            glowRadius = 5.dp
                        )
                    } else {
                        Text(
                            text = "We are updating the breakdown of your bill, so that every line adds up to the amount you owe. It will appear here in a moment.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // Banners follow one convention: a message starting with ✅ is coloured as success
        // (primary), and any other message as an error. A null value hides both the banner and its
        // spacer. The primary banner is written by onCheckInTapped, which receives this holder.
        primaryBannerState.value?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = if (msg.startsWith("✅")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        // The secondary banner is handed to both onPayTapped and onUpiTapped. Whichever flow
        // writes last decides what is shown here.
        secondaryBannerState.value?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = if (msg.startsWith("✅")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(24.dp))

        // The check-in button appears only in the check-in case. Reading checkInBusyState here
        // makes the button recompose and disable itself as soon as the handler sets the flag.
        if (isDailyCheckIn) {
            val busyCheckIn = checkInBusyState.value
            val checkInButtonModifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .then(if (isLocked) Modifier.tronRadiantPlate(radius = 12.dp, backgroundColor = com.example.ui.theme.TronGold.copy(alpha = 0.14f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGoldBright, sweepColor = com.example.ui.theme.TronRed) else Modifier)
            val checkInButtonShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card
            val checkInButtonBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            val checkInButtonColors = if (isLocked) ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = com.example.ui.theme.TronGoldBright) else ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
            // remember keeps one click lambda across recompositions while scope, context and
            // onRecheck stay equal. The lambda passes the busy flag and primary banner holders so
            // onCheckInTapped can update them. checkInButtonContent receives the RowScope via this
            // so it can lay out inside the button's row.
            Button(
                onClick = remember(scope, context, onRecheck) { { onConnectClick(scope, checkInBusyState, primaryBannerState, context, onRecheck) } },
                modifier = checkInButtonModifier,
                enabled = !busyCheckIn,
                shape = checkInButtonShape,
                colors = checkInButtonColors,
                border = checkInButtonBorder
            ) { SyncButtonContent(isLocked, checkInBusyState) }
            Spacer(Modifier.height(10.dp))
        }

        // The pay button is shown only when there is a positive amount. With dueAmount at 0.0,
        // only the portal and UPI actions remain.
        if (dueAmount > 0.0) {
            // Enabling needs display text for the amount and PaymentWall.mayStartPayment's
            // approval for the current pending reference. The button greys out whenever that
            // function returns false for the value in pendingRefState.
            val canPay = dueAmount > 0.0 && dueAmountText != null && PaymentWall.mayStartPayment(pendingRefState.value)
            val payButtonModifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .then(if (isLocked) Modifier.tronRadiantPlate(radius = 12.dp, backgroundColor = com.example.ui.theme.TronGold.copy(alpha = 0.14f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGoldBright, sweepColor = com.example.ui.theme.TronRed) else Modifier)
            val payButtonShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card
            val payButtonBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            val payButtonColors = if (isLocked) ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = com.example.ui.theme.TronGoldBright) else ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
            // onPayTapped receives the amount, the pending-reference holder, the secondary banner,
            // the recheck callback and the payment ID holder. payButtonContent gets dueAmountText
            // and pendingRefState so its label can reflect the same state that drives canPay.
            Button(
                onClick = remember(context, dueAmount, scope, paymentIdState, onRecheck) { { onPayClick(context, dueAmount, pendingRefState, scope, secondaryBannerState, onRecheck, checkInBusyState) } },
                modifier = payButtonModifier,
                enabled = canPay,
                shape = payButtonShape,
                colors = payButtonColors,
                border = payButtonBorder
            ) { PayButtonContent(isLocked, dueAmountText, pendingRefState.value) }

            // A 10dp gap is kept after the pay button to match the check-in button spacing.
            Spacer(Modifier.height(10.dp))
        }

        // The portal action is always shown, whatever the amount or check-in state. It uses a pill
        // shape in the plain skin, while the other buttons use card corners.
        val portalActionModifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .then(if (isLocked) Modifier.tronRadiantPlate(radius = 12.dp, backgroundColor = com.example.ui.theme.TronSurfaceVariant.copy(alpha = 0.85f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGold.copy(alpha = 0.85f), sweepColor = com.example.ui.theme.TronRed) else Modifier)
        val portalActionShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.pill
        val portalActionBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        val portalActionColors = ButtonDefaults.outlinedButtonColors(contentColor = if (isLocked) com.example.ui.theme.TronGoldBright else MaterialTheme.colorScheme.primary)
        OutlinedButton(
            onClick = remember(context) {
                {
                    // The portal URL is read from AppConfig on every tap, not captured when the
                    // lambda is created.
                    val billingPortalUrl = AppConfig.getDedicatedPortalUrl(context)
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // handle the VIEW intent. The catch only logs it, so the user sees no banner
                    // or other feedback on that failure.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(billingPortalUrl))
                        // A non-Activity Context needs FLAG_ACTIVITY_NEW_TASK to start an
                        // activity. Setting it means the call works whichever Context the caller
                        // passes.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        com.example.util.SafeLog.w("OutstandingPaymentLockScreen", "Something in this part did not work", e)
                    }
                }
            },
            modifier = portalActionModifier,
            shape = portalActionShape,
            border = portalActionBorder,
            colors = portalActionColors
        ) {
            // The card icon is sized from AppTokens and tinted to match the button's content
            // colour in each skin.
            TronIcon(
                imageVector = Icons.Filled.CreditCard,
                contentDescription = "Web Portal",
                tint = if (isLocked) com.example.ui.theme.TronGoldBright else MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(AppTokens.Icon.sm)
            )
            Spacer(Modifier.width(8.dp))
            if (isLocked) {
                TronNeonText(
                    text = "OPEN WEB BILLING PORTAL",
                    glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.5f),
                    color = com.example.ui.theme.TronGoldBright,
                    style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                    glowRadius = 7.dp
                )
            } else {
                Text(
                    text = "Open Web Billing Portal",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // The UPI action mirrors the portal button's styling, except for card-shaped corners in
        // the plain skin.
        val upiActionModifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .then(if (isLocked) Modifier.tronRadiantPlate(radius = 12.dp, backgroundColor = com.example.ui.theme.TronSurfaceVariant.copy(alpha = 0.85f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGold.copy(alpha = 0.85f), sweepColor = com.example.ui.theme.TronRed) else Modifier)
        val upiActionShape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card
        val upiActionBorder = if (isLocked) null else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        val upiActionColors = ButtonDefaults.outlinedButtonColors(contentColor = if (isLocked) com.example.ui.theme.TronGoldBright else MaterialTheme.colorScheme.primary)

        // The UPI button has its own busy flag, separate from checkInBusyState. A running check-in
        // does not disable it, and a running UPI flow does not disable check-in.
        val upiActionEnabled = !busyState.value
        // onUpiTapped receives the busy flag to toggle, the shared secondary banner, the recheck
        // callback and the payment ID holder that the entry field below also writes.
        OutlinedButton(
            onClick = remember(scope, context, paymentIdState, onRecheck) {
                {
                    busyState.value = true
                    scope.launch { checkManualPayment(context, onRecheck, paymentIdState, secondaryBannerState, busyState) }
                }
            },
            enabled = upiActionEnabled,
            modifier = upiActionModifier,
            shape = upiActionShape,
            border = upiActionBorder,
            colors = upiActionColors
        ) { VerifyButtonContent(isLocked, busyState.value) }

        // An 8dp gap separates the UPI button from the payment-ID link or card.
        Spacer(Modifier.height(8.dp))
        // While the notice is not dismissed, only a link is shown. Tapping it sets the flag to
        // true and replaces the link with the entry card. Nothing here sets the flag back, so the
        // field stays open for as long as the caller keeps that state.
        if (!noticeDismissedState.value) {
            TextButton(onClick = remember(noticeDismissedState) { { noticeDismissedState.value = true } }) {
                if (isLocked) {
                    TronNeonText(
                        text = "PAID VIA UPI OR WEB? ENTER YOUR PAYMENT ID",
                        glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.45f),
                        color = com.example.ui.theme.TronGoldBright,
                        style = TronType.hudCaption.copy(fontSize = AppTokens.Type.labelSm, lineHeight = 15.sp),
                        glowRadius = 6.dp
                    )
                } else {
                    Text("Paid via UPI / Web? Enter Razorpay ID (pay_...)", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
            }
        } else {
            // The entry card reuses the due card's skin pattern with 12dp corners. The 4dp top
            // padding sits outside the plate, so the plate starts 4dp below the previous spacer.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .then(if (isLocked) Modifier.tronRadiantPlate(radius = 12.dp, backgroundColor = com.example.ui.theme.TronSurface.copy(alpha = 0.94f), baseBorderColor = com.example.ui.theme.TronGold, highlightBorderColor = com.example.ui.theme.TronGoldBright, sweepColor = com.example.ui.theme.TronRed) else Modifier),
                shape = if (isLocked) TronCutShape(12.dp) else com.example.ui.theme.AppShape.card,
                colors = CardDefaults.cardColors(containerColor = if (isLocked) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    if (isLocked) {
                        TronNeonText(
                            text = "ENTER YOUR PAYMENT ID OR UPI REFERENCE",
                            glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.45f),
                            color = com.example.ui.theme.TronGoldBright,
                            style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelSm, lineHeight = 15.sp),
                            glowRadius = 6.dp
                        )
                    } else {
                        Text(
                            text = "Enter Razorpay Payment ID or UPI Ref:",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold
                            ),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The field shows whatever paymentIdState holds, so the UPI flow can see an ID
                    // entered here and anything the handlers write to that holder.
                    val txTextValue = paymentIdState.value
                    // The HUD skin needs explicit field colours because its container is
                    // transparent over a dark plate. The plain skin uses the Material defaults
                    // unchanged.
                    val paymentFieldColors = if (isLocked) {
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = com.example.ui.theme.TronText,
                            unfocusedTextColor = com.example.ui.theme.TronText,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = com.example.ui.theme.TronGoldBright,
                            focusedBorderColor = com.example.ui.theme.TronGoldBright,
                            unfocusedBorderColor = com.example.ui.theme.TronGold.copy(alpha = 0.55f)
                        )
                    } else {
                        OutlinedTextFieldDefaults.colors()
                    }
                    // Every edit is trimmed before it is stored. Leading and trailing spaces,
                    // including pasted ones, never reach paymentIdState, and a space typed at the
                    // end disappears immediately. singleLine stops a newline from being entered.
                    OutlinedTextField(
                        value = txTextValue,
                        onValueChange = remember(paymentIdState) { { value: String -> paymentIdState.value = value.trim() } },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("e.g. pay_Q8x9y7z or 4289XXXXXXXX", color = if (isLocked) com.example.ui.theme.TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) },
                        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = TronLabelFontFamily),
                        colors = paymentFieldColors
                    )
                }
            }
        }

        // An 18dp gap separates the actions from the footer.
        Spacer(Modifier.height(18.dp))
        // The footer text is identical in both skins. Only the styling changes, with a dimmer
        // colour at reduced alpha in each.
        if (isLocked) {
            TronNeonText(
                text = "GST Tax Invoice will be emailed to your account upon settlement.\nContact support: billing@ringmark.example",
                glowColor = com.example.ui.theme.TronGold.copy(alpha = 0.18f),
                color = com.example.ui.theme.TronTextSecondary.copy(alpha = 0.75f),
                style = TronType.hudCaption.copy(fontSize = AppTokens.Type.labelSm, textAlign = TextAlign.Center, lineHeight = 15.sp),
                glowRadius = 4.dp
            )
        } else {
            Text(
                text = "GST Tax Invoice will be emailed to your account upon settlement.\nContact support: billing@ringmark.example",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                lineHeight = 15.sp
            )
        }
    }
    // The overlay is added after the column, so the Box paints it on top of all content in the
    // locked skin.
    if (isLocked) {
        com.example.ui.components.TronHudOverlay(modifier = Modifier.fillMaxSize())
    }
    }
}

/*
 * Renders the sync button's content and handles the pay and connect clicks of an
 * outstanding-payment lock screen. Both handlers report progress through a shared status text
 * state. The shared connecting flag links background work to the button: SyncButtonContent shows a
 * spinner while it is true and a refresh label otherwise. Confirmation after a successful payment
 * and account connection both run as coroutines launched in the caller's scope.
 */
@Composable
private fun RowScope.SyncButtonContent(tron: Boolean, connecting: MutableState<Boolean>) {
    // While connecting is true the progress label is shown. onConnectClick sets the flag, and the
    // same state object is passed to runPaymentConfirm and runConnectAccount, so the button
    // follows whichever of them is running.
    if (connecting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.sm),
            color = if (tron) TronGoldBright else Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
        // When tron is true, neon-styled text is used; otherwise plain white Material text is
        // shown.
        if (tron) TronNeonText(
            text = "CHECKING YOUR ACCOUNT",
            color = TronGoldBright.copy(alpha = 0.6f),
            glowColor = TronGold.copy(alpha = 0.5f),
            style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
            glowRadius = 7.dp
        ) else Text("Checking your account...", color = Color.White)
    } else {
        TronIcon(Icons.Filled.Refresh, null, modifier = Modifier.size(AppTokens.Icon.md), tint = if (tron) TronGoldBright else Color.White)
        Spacer(Modifier.width(8.dp))
        if (tron) TronNeonText(
            text = "SYNC NOW",
            color = TronGoldBright,
            glowColor = TronGold.copy(alpha = 0.6f),
            style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
            glowRadius = 8.dp
        ) else Text("⚡ Sync Now", color = Color.White, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
    }
}

private fun onPayClick(
    context: Context,
    amount: Double,
    paymentBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String?>,
    onSuccess: () -> Unit,
    connecting: MutableState<Boolean>
) {
    // PaymentWall decides from the busy flag whether a checkout may begin. Setting paymentBusy
    // right afterwards keeps repeated taps from opening a second checkout.
    if (!PaymentWall.mayStartPayment(paymentBusy.value)) return
    paymentBusy.value = true
    // A direct cast to Activity is tried first; findActivity is used only when that cast fails.
    val activity = (context as? Activity) ?: PaymentGatewayHelper.findActivity(context)
    if (activity != null) {
        PaymentGatewayHelper.startPayment(activity, amount, "BILLING_SETTLEMENT", "WhoCaller Service Usage") { success, msg ->
            paymentBusy.value = false
            if (success) {
                status.value = "We have your payment. We are confirming it with your account now..."
                // Confirmation gets the same connecting and status states, so the button shows
                // progress while the payment is matched to the account.
                scope.launch { runPaymentConfirm(context, onSuccess, connecting, status) }
            } else status.value = if (msg.isNotBlank()) "❌ $msg" else "❌ We could not confirm your payment just yet. Your money is safe - please try again in a moment."
        }
    } else {
        // No hosting activity: fall back to the web checkout
        paymentBusy.value = false
        // Unlike startPayment, the web checkout gets no reference code and no result callback, so
        // no confirmation is launched from here.
        PaymentGatewayHelper.openWebCheckout(context, amount, "WhoCaller Service Usage")
    }
}

private fun onConnectClick(
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    status: MutableState<String?>,
    context: Context,
    onSuccess: () -> Unit
) {
    // Taps are ignored while a connection is running. The flag is set before the launch, so a
    // second tap is rejected at once.
    if (connecting.value) return
    connecting.value = true
    status.value = "Connecting to your WhoCaller account..."
    scope.launch { runConnectAccount(context, onSuccess, status, connecting) }
}

// Accessors for a Boolean state flag of the lock screen
private fun readFlag(source: MutableState<Boolean>): Boolean = source.value

/**
 * Writing a MutableState triggers recomposition of composables that read it, such as
 * SyncButtonContent.
 */
private fun writeFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

/** One formatted line of the bill breakdown; amountInr is kept so the lines can be summed. */
private data class BillLine(val title: String, val formattedAmount: String, val amountInr: Double)

/**
 * Notes once per lock-screen session whether the itemised breakdown could be shown, so a bill
 * whose lines do not add up to the amount owed is seen in the log.
 */
private fun recordTheBreakdown(shown: Boolean, context: Context, sent: MutableState<Boolean>) {
    if (readFlag(sent)) return
    writeFlag(sent, true)
    if (!shown) {
        SafeLog.w("OutstandingPaymentLockScreen", "The bill breakdown did not add up for ${context.packageName}")
    }
}

/**
 * After the gateway reports a payment, asks the master whether the bill is now settled. Only a
 * settled bill runs onSuccess; otherwise the lock stays and the status says why.
 */
private suspend fun runPaymentConfirm(
    context: Context,
    onSuccess: () -> Unit,
    connecting: MutableState<Boolean>,
    status: MutableState<String?>
) {
    writeFlag(connecting, true)
    try {
        if (ComputeBillingManager.verifyOutstandingPayment(context)) {
            status.value = "✅ Payment verified! Unlocking the app..."
            onSuccess()
        } else {
            status.value = "❌ $MONEY_STILL_OWED_MESSAGE"
        }
    } catch (e: Exception) {
        SafeLog.w("OutstandingPaymentLockScreen", "The payment could not be confirmed", e)
        status.value = "❌ $SERVICE_UNAVAILABLE_MESSAGE"
    } finally {
        writeFlag(connecting, false)
    }
}

/**
 * The daily check-in: syncs billing with the cloud, and lifts the lock only when the daily sync
 * is no longer expired.
 */
private suspend fun runConnectAccount(
    context: Context,
    onSuccess: () -> Unit,
    status: MutableState<String?>,
    connecting: MutableState<Boolean>
) {
    try {
        syncBillingState(context)
        if (!ComputeBillingManager.isDailyCloudSyncExpired(context)) {
            status.value = "✅ Your account is connected. Unlocking the app..."
            onSuccess()
        } else {
            status.value = "❌ $SERVICE_UNAVAILABLE_MESSAGE"
        }
    } finally {
        writeFlag(connecting, false)
    }
}

/*
 * Makes the same call as requestManualAnswer, but passes an empty string instead of the typed
 * payment id.
 */
private suspend fun requestMasterAnswer(
    context: Context,
    devId: String,
    sessionPhone: String,
    sessionEmail: String
): PaymentReconciliation.MasterResponse =
    askTheMaster(context, devId, sessionPhone, sessionEmail, "")

/*
 * Reads the payment id the user typed and forwards it, with the device and session identity, to
 * askTheMaster.
 */
private suspend fun requestManualAnswer(
    context: Context,
    devId: String,
    sessionPhone: String,
    sessionEmail: String,
    manualPaymentId: MutableState<String>
): PaymentReconciliation.MasterResponse {
    // Spaces around a pasted id are dropped before sending.
    val manualId = manualPaymentId.value.trim()
    return askTheMaster(context, devId, sessionPhone, sessionEmail, manualId)
}

/*
 * Syncs billing with the cloud, then waits for the overview fetch; any exception is logged and not
 * rethrown.
 */
private suspend fun syncBillingState(context: Context) {
    try {
        ComputeBillingManager.syncWithCloud(context, true)
        // join suspends until the fetch started here has finished.
        ComputeBillingManager.fetchBillingCycleOverview(context, true).join()
    } catch (e: Exception) {
        SafeLog.w("OutstandingPaymentLockScreen", "Something in this part did not work", e)
    }
}

/*
 * Runs as a suspend function, so callers need a coroutine. Any exception from reading the portal
 * URL or launching the browser is logged and swallowed, not rethrown.
 */
/**
 * Checks the cloud session (warning the user if it can't be confirmed), then opens
 * the portal URL from [AppConfig.getDedicatedPortalUrl] in a browser.
 */
private suspend fun openCloudBillingPortal(appContext: Context) {
    val ok = SessionAuthManager.ensureValidCloudSession(appContext)
    // A failed session check does not stop the portal from opening; the user only gets a warning.
    if (!ok) {
        TronConsoleNotifier.notify(
            appContext,
            "We couldn't confirm your cloud session yet. Check your connection and try again."
        )
    }
    try {
        val portalUrl = AppConfig.getDedicatedPortalUrl(appContext)
        val billingIntent = Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl)).apply {
            // Needed because appContext may not be an Activity, and starting an activity from a
            // non-Activity context needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(billingIntent)
    } catch (e: Exception) {
        SafeLog.w("SettingsScreen", "Something in this part did not work", e)
    }
}

/*
 * Checks a typed payment reference from the lock screen and reports the result through the
 * caller's MutableState values. It resolves the user and device identity, asks askTheMaster off
 * the main thread, and classifies the answer. A clear account is settled locally and synced, then
 * onPaymentSuccess runs. An owed balance or an unreachable service refreshes the billing overview,
 * shows an error and keeps the screen locked. Each branch ends by setting isVerifying to false.
 */
private suspend fun checkManualPayment(
    context: Context,
    onPaymentSuccess: () -> Unit,
    manualPaymentId: MutableState<String>,
    verificationStatus: MutableState<String?>,
    isVerifying: MutableState<Boolean>
) {
    try {
        val (resolvedPhone, resolvedEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
        val devId = LicenseSecurityManager.getHardwareDeviceId(context)
        val (sessionPhone, sessionEmail) = sessionIdentity(resolvedPhone, resolvedEmail)
        // The network request runs on the IO dispatcher so it does not block the caller's thread.
        val masterResponse = withContext(Dispatchers.IO) {
            requestManualAnswer(context, devId, sessionPhone, sessionEmail, manualPaymentId)
        }
        // Only ACCOUNT_CLEAR falls through to the unlock below; the other two kinds return early.
        when (PaymentReconciliation.classify(masterResponse.httpSuccessful, masterResponse.body)) {
            PaymentReconciliation.AnswerKind.ACCOUNT_CLEAR -> {
                ComputeBillingManager.markPaymentSettledLocally(context)
                ComputeBillingManager.syncWithCloud(context)
                verificationStatus.value = "✅ Payment verified! Unlocking the app..."
                // Short pause so the success message is visible before unlocking
                delay(400)
            }
            PaymentReconciliation.AnswerKind.MONEY_OWED -> {
                ComputeBillingManager.fetchBillingCycleOverview(context)
                isVerifying.value = false
                verificationStatus.value = "❌ Your bill is still open, and the amount is shown above. If you have already paid, add your payment reference below and we will match it right away."
                // Returning here skips onPaymentSuccess, so the app stays locked.
                return
            }
            PaymentReconciliation.AnswerKind.SERVICE_UNAVAILABLE -> {
                ComputeBillingManager.fetchBillingCycleOverview(context)
                isVerifying.value = false
                verificationStatus.value = "❌ We could not reach your billing service just now. Please try again in a moment."
                return
            }
        }
        // Cleared before onPaymentSuccess runs, so the flag is already reset when the unlock
        // happens.
        isVerifying.value = false
        onPaymentSuccess()
    } catch (e: Exception) {
        SafeLog.w("OutstandingPaymentLockScreen", "The account check could not be finished", e)
        ComputeBillingManager.fetchBillingCycleOverview(context)
        verificationStatus.value = "❌ We could not check your payment just now. Please try again in a moment."
        isVerifying.value = false
    }
}
