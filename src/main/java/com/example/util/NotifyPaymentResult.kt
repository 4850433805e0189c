/*
 * Passes a backend verification outcome to the session's onComplete callback; if the session or
 * its callback is null, nothing is reported.
 */
package com.example.util

internal fun notifyPaymentResult(
        success: Boolean,
        session: PaymentGatewayHelper.PaymentSession?,
        razorpayPaymentId: String,
        message: String,
    ) {
        // Only a verified payment is reported as success; otherwise the
        // server's message is passed on.
        if (success) {
            session?.onComplete?.invoke(true, "Payment successful! Reference: $razorpayPaymentId")
        } else {
            // Only the shape of the message from SafeLog.textShape is logged, not its text, while
            // the callback still gets the full message.
            SafeLog.w(
                "PaymentGatewayHelper",
                "Payment $razorpayPaymentId verification deferred: ${SafeLog.textShape(message)}"
            )
            session?.onComplete?.invoke(false, message)
        }
    }
