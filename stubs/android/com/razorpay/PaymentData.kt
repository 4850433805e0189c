/*
 * STAND-IN for Razorpay's PaymentData (see Checkout.kt): the fields a payment result carries, all
 * empty unless a test fills them in.
 */
package com.razorpay

class PaymentData {
    var paymentId: String? = null
    var orderId: String? = null
    var signature: String? = null
    var userEmail: String? = null
    var userContact: String? = null
}
