/*
 * Builds Razorpay checkout options for one purchase and opens the payment sheet on the main
 * thread. When a key is configured, it normalises the phone number, makes an invoice number and
 * converts the rupee amount into local subunits. It then nests prefill, readonly, notes, theme and
 * retry objects into one options object and passes that to openCheckoutOnMain. A blank key goes to
 * showMissingCheckoutKey instead. Any exception, including one thrown while opening checkout on
 * the main thread, is logged and sent to showCheckoutFailure.
 */
package com.example.util

import android.app.Activity
import com.razorpay.Checkout
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun launchCheckoutWork(
        activity: Activity,
        phone: String,
        amountInr: Double,
        description: String,
        email: String,
        name: String,
        packageType: String,
    ) {
        try {
            val key = AppConfig.razorpayKeyId
            // A blank key skips all option building, so Checkout is never created without a key.
            if (key.isNotBlank()) {
                val co = Checkout()
                co.setKeyID(key)

                val deviceId = LicenseSecurityManager.getHardwareDeviceId(activity)
                // Only the digits are kept, so "98765-43210" becomes "9876543210".
                val rawPhone = phone.replace(Regex("[^0-9]"), "")
                // Input that starts with a plus is kept exactly as typed. Otherwise, ten or more
                // digits keep only the last ten behind +91, so "09876543210" gives
                // "+919876543210". Shorter digit strings just get a plus in front, so "12345"
                // gives "+12345".
                val userPhone = if (phone.startsWith("+")) phone else if (rawPhone.length >= 10) "+91${rawPhone.takeLast(10)}" else "+$rawPhone"

                val uuid = UUID.randomUUID().toString()
                // The first eight UUID characters are the hex digits before the first dash, which
                // gives invoice numbers like "INV-3F2A9C1E"; they are random, not sequential.
                val shortId = uuid.substring(0, 8).uppercase()
                val invoiceNumber = "INV-$shortId"
                val customDesc = "Dialio $userPhone - Invoice $invoiceNumber"

                // The pair's first value is the amount in subunits of the currency whose code is
                // in the second value. Both come from this one conversion, so the amount and
                // currency in the options always match.
                val localConverted = CurrencyHelper.getLocalSubunits(amountInr, userPhone)
                val amountLocalSubunits = localConverted.first
                val currencyCode = localConverted.second.code

                val options = JSONObject()
                options.put("name", "Dialio Voice")
                options.put("description", customDesc)
                options.put("image", "https://dialio.example/logo.png")
                options.put("currency", currencyCode)
                options.put("amount", amountLocalSubunits)
                
                options.put("send_sms_hash", true)
                
                // Prefill the buyer's known contact details
                val prefill = JSONObject()
                if (userPhone.isNotBlank()) prefill.put("contact", userPhone)
                if (email.isNotBlank()) prefill.put("email", email)
                if (name.isNotBlank()) prefill.put("name", name)
                options.put("prefill", prefill)
                
                // Keep the prefilled contact fields read-only
                val readonly = JSONObject()
                readonly.put("contact", true)
                readonly.put("email", true)
                readonly.put("name", true)
                options.put("readonly", readonly)
                
                // The notes carry device, package and invoice data along with the payment, and the
                // invoice number is stored under two keys.
                val notes = JSONObject()
                notes.put("deviceId", deviceId)
                notes.put("packageType", packageType)
                notes.put("invoiceId", invoiceNumber)
                notes.put("invoiceNumber", invoiceNumber)
                notes.put("narration", customDesc)
                notes.put("whocallerMobile", userPhone)
                if (email.isNotBlank()) {
                    notes.put("userEmail", email)
                    notes.put("customerEmail", email)
                }
                if (userPhone.isNotBlank()) {
                    notes.put("userPhone", userPhone)
                }
                options.put("notes", notes)
                
                // Checkout theme and retry policy
                val theme = JSONObject()
                theme.put("color", "#2563EB")
                theme.put("hide_topbar", false)
                options.put("theme", theme)
                
                val retry = JSONObject()
                retry.put("enabled", true)
                retry.put("max_count", 3)
                options.put("retry", retry)

                // Checkout UI must run on the main thread, and because this withContext sits
                // inside the try, its failures also reach the catch.
                withContext(Dispatchers.Main) {
                    openCheckoutOnMain(co, activity, options, amountInr, description)
                }
            } else {
                withContext(Dispatchers.Main) {
                    showMissingCheckoutKey(activity, amountInr, description)
                }
            }
        } catch (e: Exception) {
            SafeLog.e("PaymentGatewayHelper", "Failed to start Razorpay checkout", e)
            withContext(Dispatchers.Main) {
                showCheckoutFailure(activity, amountInr, description)
            }
        }
    }

/** Opens the native sheet, falling back to the web checkout when it cannot open. */
private fun openCheckoutOnMain(checkout: Checkout, activity: Activity, options: JSONObject, amountInr: Double, description: String) =
    LaunchCheckoutNative(checkout, activity, options, amountInr, description).run()

/** Without a checkout key the payment goes to the web portal. */
private fun showMissingCheckoutKey(activity: Activity, amountInr: Double, description: String) =
    LaunchCheckoutRedirect(activity, amountInr, description).run()

/** After a failed start the person finishes paying on the web page. */
private fun showCheckoutFailure(activity: Activity, amountInr: Double, description: String) =
    LaunchCheckoutWebNotice(activity, amountInr, description).run()

/*
 * Tries to open the native Razorpay checkout with prepared options, and on any exception falls
 * back to the web checkout used by the other launch tasks.
 */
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

/*
 * Abandons the in-app payment for web checkout: clears the in-progress flag, opens the web page,
 * reports false with a redirect message, then drops the active session.
 */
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

/*
 * Follows the same web-checkout fallback as the redirect task, differing only in the longer
 * user-facing message passed with false to the session callback.
 */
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
