/*
 * Abandons the in-app payment for web checkout: clears the in-progress flag, opens the web page,
 * reports false with a redirect message, then drops the active session.
 */
package com.example.util

import android.app.Activity

private class LaunchCheckoutRedirect(
    private val activity: Activity,
    private val amountInr: Double,
    private val description: String,
) {
    fun run() {
        PaymentGatewayHelper._isPaymentInProgress.value = false
        PaymentGatewayHelper.openWebCheckout(activity, amountInr, description)
        PaymentGatewayHelper.activeSession?.onComplete?.invoke(false, "Redirecting to web payment portal...")
        PaymentGatewayHelper.activeSession = null
    }
}
