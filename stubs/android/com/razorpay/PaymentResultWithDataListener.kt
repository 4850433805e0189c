/*
 * STAND-IN for Razorpay's result listener (see Checkout.kt): the two callbacks a checkout reports to.
 */
package com.razorpay

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(razorpayPaymentID: String?, paymentData: PaymentData?)

    fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?)
}
