/*
 * Tries to open the native Razorpay checkout with prepared options, and on any exception falls
 * back to the web checkout used by the other launch tasks.
 */
package com.example.util

import android.app.Activity
import com.razorpay.Checkout
import org.json.JSONObject

private class LaunchCheckoutNative(
    private val checkout: Checkout,
    private val activity: Activity,
    private val options: JSONObject,
    private val amountInr: Double,
    private val description: String,
) {
    fun run() {
        try {
            checkout.open(activity, options)
        } catch (e: Exception) {
            SafeLog.e(
                "PaymentGatewayHelper",
                "checkout.open native launch failed, falling back to Web Checkout",
                e
            )
            // In the fallback the session callback gets false with a message, then the session is
            // cleared so later lookups find none.
            PaymentGatewayHelper.openWebCheckout(activity, amountInr, description)
            PaymentGatewayHelper._isPaymentInProgress.value = false
            PaymentGatewayHelper.activeSession?.onComplete?.invoke(false, "Opening secure Razorpay web checkout...")
            PaymentGatewayHelper.activeSession = null
        }
    }
}
