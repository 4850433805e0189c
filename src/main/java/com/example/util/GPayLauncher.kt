/*
 * Picks Google Pay, or Wallet when only that is installed, reads the payee string as either a UPI
 * address or a 12-digit Indian number, and starts a pay-screen VIEW intent for it. launchDetailed
 * drives the flow: resolvePaymentsPackage chooses the package, waysIn orders the three URI forms
 * so the one the package resolves comes first, and payScreen builds one intent per form for
 * startQuietly to try in turn. If the payee can't be read or every form fails, the package's
 * launch intent is tried instead. The result records both whether anything opened and how far the
 * payer got. The object keeps no mutable state, and every call queries the PackageManager again.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Opens Google Pay (or Google Wallet when Google Pay isn't installed) on its pay screen with the
 * payee filled in, falling back to the app's front door when no pay screen opens.
 */
object GPayLauncher {

    const val GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user"
    const val GOOGLE_WALLET_PACKAGE = "com.google.android.apps.walletnfcrel"

    private const val INDIA_COUNTRY_CODE = "91"
    private const val INDIAN_NUMBER_DIGITS = 10
    /**
     * These are the only characters besides digits allowed in a number, so "+91 (98765) 43210"
     * passes but "98765x43210" is rejected.
     */
    private const val NUMBER_MARKS = "+ -()."

    /** Addresses that open an app's pay screen: `gpay://upi/pay`, `upi://pay`, `tez://upi/pay`. */
    private val GPAY_PAY_SCREEN = PayScreenForm(scheme = "gpay", authority = "upi", path = "pay")
    private val UPI_PAY_SCREEN = PayScreenForm(scheme = "upi", authority = "pay", path = null)
    private val TEZ_PAY_SCREEN = PayScreenForm(scheme = "tez", authority = "upi", path = "pay")

    /** Default trial order for pay screens. */
    private val PAY_SCREENS = listOf(GPAY_PAY_SCREEN, UPI_PAY_SCREEN, TEZ_PAY_SCREEN)

    /** Whether Google Pay, or Wallet standing in for it, is installed. */
    fun isAvailable(context: Context): Boolean = resolvePaymentsPackage(context) != null

    /** Opens Google Pay for [phone] (a UPI address or an Indian number) and reports only the outcome. */
    fun launch(context: Context, phone: String, displayName: String): GPayLaunchOutcome =
        launchDetailed(context, phone, displayName).outcome

    /** Opens Google Pay for [phone] and reports where the payer landed. */
    fun launchDetailed(context: Context, phone: String, displayName: String): GPayLaunchResult {
        val payments = resolvePaymentsPackage(context)
            ?: return GPayLaunchResult(GPayLaunchOutcome.NOT_INSTALLED, GPayPayScreenState.NONE)
        // A UPI address wins, and the number is parsed only when the string is not one, so at most
        // one of upi and number is non-null and at most one loop below runs.
        val upi = phone.takeIf { isUpiAddress(it) }
        val number = if (upi != null) null else paymentNumberOf(phone)

        if (upi != null || number != null) {
            // The form that resolves in this package goes first; the rest follow as fallbacks in
            // case starting the resolved one still fails.
            val forms = waysIn(context.packageManager, payments)
            if (upi != null) {
                for (form in forms) {
                    if (startQuietly(context, payIntent(payments, form, upi, displayName))) {
                        return GPayLaunchResult(GPayLaunchOutcome.OPENED, GPayPayScreenState.PAY_SCREEN)
                    }
                }
            }
            if (number != null) {
                for (form in forms) {
                    if (startQuietly(context, payNumberIntent(payments, form, number, displayName))) {
                        return GPayLaunchResult(GPayLaunchOutcome.OPENED, GPayPayScreenState.PAY_SCREEN)
                    }
                }
            }
        }

        // No usable address, or no pay screen opened: at least open the app itself.
        return if (startQuietly(context, frontDoorOf(context, payments))) {
            GPayLaunchResult(GPayLaunchOutcome.OPENED, GPayPayScreenState.FRONT_DOOR)
        } else {
            GPayLaunchResult(GPayLaunchOutcome.NOT_INSTALLED, GPayPayScreenState.NONE)
        }
    }

    /**
     * Google Pay is checked first, so when both apps are installed Wallet is never chosen.
     */
    private fun resolvePaymentsPackage(context: Context): String? {
        val pm = context.packageManager
        return when {
            pm.isOnThePhone(GOOGLE_PAY_PACKAGE) -> GOOGLE_PAY_PACKAGE
            pm.isOnThePhone(GOOGLE_WALLET_PACKAGE) -> GOOGLE_WALLET_PACKAGE
            else -> null
        }
    }

    /**
     * Any exception, including the not-found case, counts as not installed.
     */
    private fun PackageManager.isOnThePhone(packageName: String): Boolean = try {
        getApplicationInfo(packageName, 0)
        true
    } catch (_: Exception) {
        false
    }

    /**
     * All pay-screen forms, led by the first one the payments package resolves (or its preferred
     * form when none resolves).
     */
    private fun waysIn(pm: PackageManager, payments: String): List<PayScreenForm> {
        val lead = PAY_SCREENS.firstOrNull { form -> answers(pm, payments, form) } ?: preferredForm(payments)
        // Identity filtering works because lead is always one of the PAY_SCREENS instances, so no
        // form appears twice.
        return listOf(lead) + PAY_SCREENS.filter { it !== lead }
    }

    /** Whether [payments] itself resolves a VIEW intent for [form]. */
    private fun answers(pm: PackageManager, payments: String, form: PayScreenForm): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, form.uri()).apply {
                setPackage(payments)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // A match counts only when the resolved activity belongs to payments; a null
            // resolution or a thrown exception counts as no.
            pm.resolveActivity(intent, 0)?.activityInfo?.packageName == payments
        } catch (_: Exception) {
            false
        }
    }

    /** The form to try first when none resolves. */
    private fun preferredForm(payments: String): PayScreenForm =
        if (payments == GOOGLE_PAY_PACKAGE) GPAY_PAY_SCREEN else UPI_PAY_SCREEN

    /**
     * `account@handle` with no whitespace, a non-empty account (a mobile number such as
     * "9876543210@ybl" included) and an alphanumeric handle.
     */
    private fun isUpiAddress(value: String): Boolean {
        if (value.isEmpty()) return false
        if (value.any { it.isWhitespace() }) return false
        // Splitting on every '@' means "a@b@c" gives three parts and is rejected.
        val parts = value.split('@')
        if (parts.size != 2) return false
        val account = parts[0]
        val handle = parts[1]
        if (account.isEmpty() || handle.isEmpty()) return false
        // A dotted handle such as "ok.bank" fails the final check.
        return handle.all { it.isLetterOrDigit() }
    }

    /** An Indian mobile number as `91` followed by 10 digits, or null. */
    private fun paymentNumberOf(value: String): String? {
        // Whitespace-only input trims to empty and returns null.
        val raw = value.trim().ifEmpty { return null }
        if (raw.any { !it.isDigit() && it !in NUMBER_MARKS }) return null
        val digits = raw.filter { it.isDigit() }.ifEmpty { return null }
        if (DialerNumberRules.isServiceSeries(digits)) return null
        if (DialerNumberRules.isHelpLine(digits)) return null
        // The checks below expect this to be the country code followed by the subscriber digits;
        // for example, "919876543210" has length 12, starts with "91", and leaves "9876543210",
        // whose leading 9 is within 6..9.
        val e164 = PhoneNumberNormalizer.formatForWhatsApp(raw)
        if (e164.length != INDIAN_NUMBER_DIGITS + 2) return null
        if (!e164.startsWith(INDIA_COUNTRY_CODE)) return null
        val subscriber = e164.substring(INDIA_COUNTRY_CODE.length)
        if (subscriber.length != INDIAN_NUMBER_DIGITS) return null
        if (subscriber[0] !in '6'..'9') return null
        // The series check runs again on the normalized form as well as on the raw digits.
        if (DialerNumberRules.isServiceSeries(e164)) return null
        return e164
    }

    /** `<scheme>://<authority>[/<path>]` */
    private class PayScreenForm(val scheme: String, val authority: String, val path: String?) {
        /**
         * This query-free URI is used only to probe resolution; payScreen rebuilds the same
         * scheme, authority and path with the query added.
         */
        fun uri(): Uri = Uri.Builder().scheme(scheme).authority(authority).apply {
            path?.let { appendPath(it) }
        }.build()
    }

    private fun payIntent(payments: String, form: PayScreenForm, upi: String, displayName: String) =
        payScreen(payments, form, payee = upi, displayName, asIndianNumber = false)

    private fun payNumberIntent(payments: String, form: PayScreenForm, number: String, displayName: String) =
        payScreen(payments, form, payee = number, displayName, asIndianNumber = true)

    /** Pay-screen intent with `pa` (payee), `pn` (name, when not blank) and `cu=INR` for numbers. */
    private fun payScreen(
        payments: String,
        form: PayScreenForm,
        payee: String,
        displayName: String,
        asIndianNumber: Boolean,
    ): Intent {
        val uri = Uri.Builder().scheme(form.scheme).authority(form.authority).apply {
            form.path?.let { appendPath(it) }
            appendQueryParameter("pa", payee)
            if (displayName.isNotBlank()) appendQueryParameter("pn", displayName)
            if (asIndianNumber) appendQueryParameter("cu", "INR")
        }.build()
        return Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(payments)
            // The new-task flag lets startActivity work from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * When the package exposes no launch intent, an ACTION_MAIN intent scoped to the package is
     * tried instead.
     */
    private fun frontDoorOf(context: Context, payments: String): Intent =
        context.packageManager.getLaunchIntentForPackage(payments)
            ?: Intent(Intent.ACTION_MAIN).apply {
                setPackage(payments)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

    /** Starts [intent], returning false instead of throwing when it can't be started. */
    private fun startQuietly(context: Context, intent: Intent): Boolean = try {
        // Any exception from starting, such as no matching activity, becomes false so the caller
        // can move on to the next form or the front door.
        context.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}
