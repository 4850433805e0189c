/*
 * STAND-IN for Razorpay's Checkout SDK, which is not served here (its `checkout` artifact is an
 * empty shell). There is no payment service behind it: no payment is ever taken or reported as
 * made. open() reports the payment as not made to an activity that listens for the result, and
 * otherwise fails, which sends the app to its own fallbacks; every paid check stays locked.
 */
package com.razorpay

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class Checkout {
    private var keyId: String = ""

    fun setKeyID(key: String) {
        keyId = key
    }

    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultWithDataListener
            ?: throw IllegalStateException("No payment service: this build carries a stand-in for the checkout SDK")
        listener.onPaymentError(PAYMENT_CANCELED, """{"error":{"description":"No payment service in this build"}}""", PaymentData())
    }

    companion object {
        /** The error code of a payment that was not made. */
        const val PAYMENT_CANCELED = 0

        /** The real SDK warms its web assets here; the stand-in has none. */
        @JvmStatic
        fun preload(context: Context) = Unit
    }
}
