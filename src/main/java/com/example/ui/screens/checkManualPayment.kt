/*
 * Checks a typed payment reference from the lock screen and reports the result through the
 * caller's MutableState values. It resolves the user and device identity, asks askTheMaster off
 * the main thread, and classifies the answer. A clear account is settled locally and synced, then
 * onPaymentSuccess runs. An owed balance or an unreachable service refreshes the billing overview,
 * shows an error and keeps the screen locked. Each branch ends by setting isVerifying to false.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ComputeBillingManager
import com.example.util.LicenseSecurityManager
import com.example.util.PaymentReconciliation
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun checkManualPayment(
    context: Context,
    onPaymentSuccess: () -> Unit,
    manualPaymentId: MutableState<String>,
    verificationStatus: MutableState<String>,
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
