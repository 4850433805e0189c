/*
 * Verifies a returned payment with the backend, then reports the result on the main thread. The
 * session supplies the amount, package type and context, and the verdict's flag and message go to
 * notifyPaymentResult.
 */
package com.example.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onPaymentSuccessWork(
        session: PaymentGatewayHelper.PaymentSession?,
        razorpayPaymentId: String,
        razorpayOrderId: String,
        razorpaySignature: String,
        returnedEmail: String,
        returnedContact: String,
    ) {
        // Verify the payment with the backend before reporting the result.
        val amountInr = session?.amountInr ?: 0.0
        // A null session still gets verified, with an amount of 0.0, an empty package type and a
        // null context.
        val packageType = session?.packageType ?: ""
        val backendResult: Pair<Boolean, String> =
            PaymentGatewayHelper.verifyPaymentWithBackend(
                session?.context,
                razorpayPaymentId,
                razorpayOrderId,
                razorpaySignature,
                amountInr,
                packageType,
                returnedEmail,
                returnedContact,
            )
        val ok = backendResult.first
        val serverMessage = backendResult.second

        // Switching to Main makes the session's callback run on the UI thread.
        withContext(Dispatchers.Main) {
            notifyPaymentResult(ok, session, razorpayPaymentId, serverMessage)
        }
    }
