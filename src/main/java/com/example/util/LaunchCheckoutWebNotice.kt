/*
 * Follows the same web-checkout fallback as the redirect task, differing only in the longer
 * user-facing message passed with false to the session callback.
 */
package com.example.util

import android.app.Activity

private class LaunchCheckoutWebNotice(
    private val activity: Activity,
    private val amountInr: Double,
    private val description: String,
) {
    fun run() {
        PaymentGatewayHelper._isPaymentInProgress.value = false
        PaymentGatewayHelper.openWebCheckout(activity, amountInr, description)
        PaymentGatewayHelper.activeSession?.onComplete?.invoke(false, "We are opening the secure web payment page so you can finish paying there.")
        PaymentGatewayHelper.activeSession = null
    }
}
