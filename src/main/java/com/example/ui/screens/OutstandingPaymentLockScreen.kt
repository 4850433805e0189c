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
        bearerToken = bearerToken,
        renewSession = { PaymentGatewayHelper.renewSession(context) },
        callService = { token ->
            val request = PaymentReconciliation.buildReconcileGetRequest(
                baseUrl = AppConfig.getCloudApiUrl(),
                bearerToken = token,
                deviceFingerprint = deviceId,
                phoneNumber = phone,
                email = email,
                paymentId = paymentId
            )
            AppConfig.buildPinnedClient().newCall(request).execute().use { response ->
                PaymentReconciliation.MasterResponse(
                    ok = response.isSuccessful,
                    code = response.code,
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
            .map { PaymentWall.UsageLine(label = it.title, amountInr = it.effectiveSubtotalInr) }
        PaymentWall.buildInvoiceLines(
            lines = lines,
            computeSubtotalInr = billingCycle.computeSubtotalInr,
            seatSubtotalInr = billingCycle.seatSubtotalInr,
            accruedAmountInr = billingCycle.accruedAmountInr,
            totalPayableInr = billingCycle.totalPayableInr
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
                PaymentWall.UsageLine(label = label, amountInr = invoice.totalAmountInr)
            }
        // This sum is reported as the compute subtotal, while the accrued and payable amounts come
        // from the stored outstanding figure, so the two can differ.
        val sum = lines.sumOf { it.amountInr }
        PaymentWall.buildInvoiceLines(
            lines = lines,
            computeSubtotalInr = sum,
            seatSubtotalInr = 0.0,
            accruedAmountInr = billingCycle.outstandingAmountInr,
            totalPayableInr = billingCycle.outstandingAmountInr
        )
    }
}
