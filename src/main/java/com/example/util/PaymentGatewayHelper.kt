/*
 * Runs in-app and browser payment checkouts. It builds a billing name, phone and email from the
 * billing store, the signed-in user, the Google account and saved preferences. When the phone or
 * email fails validation, it asks for them in a dialog, then hands the checkout to
 * ComputeBillingManager on a background scope. For the in-app path, startPayment sets the
 * in-progress flag and launchCheckout stores the active session; onPaymentSuccess or
 * onPaymentError later takes and clears that session. cancelAll swaps in a fresh job so the scope
 * stays usable after everything it started is cancelled.
 */
package com.example.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Patterns
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.ui.components.TronConsoleNotifier
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/**
 * Starts Razorpay and browser checkouts and tracks the payment state.
 */
object PaymentGatewayHelper : PaymentResultWithDataListener {

    private const val TAG = "PaymentGatewayHelper"

    // Reactive payment states
    internal val _isPaymentInProgress = MutableStateFlow(false)
    /**
     * Set true by startPayment and launchCheckout, and set false by either Razorpay callback or by
     * cancelling the billing prompt; startPayment refuses a new payment while it is true.
     */
    val isPaymentInProgress: StateFlow<Boolean> = _isPaymentInProgress.asStateFlow()

    private val _lastPaymentReference = MutableStateFlow<String?>(null)
    /**
     * Holds the payment id from the latest successful callback; launchCheckout resets it to null
     * at the start of each checkout, so observers never see the previous payment's id during a new
     * one.
     */
    val lastPaymentReference: StateFlow<String?> = _lastPaymentReference.asStateFlow()

    // Coroutine scope, replaced by cancelAll
    private var paymentJob: CompletableJob = SupervisorJob()
    /**
     * IO-bound scope for checkout and verification coroutines; the SupervisorJob keeps one failing
     * child from cancelling its siblings.
     */
    private var scope = CoroutineScope(paymentJob + Dispatchers.IO)

    internal val client: OkHttpClient by lazy { AppConfig.buildPinnedClient() }

    /**
     * Cancelling the job stops every coroutine launched on the scope. A scope tied to a cancelled
     * job would cancel any new launch at once, so both the job and the scope are rebuilt.
     */
    fun cancelAll() {
        paymentJob.cancel()
        paymentJob = SupervisorJob()
        scope = CoroutineScope(paymentJob + Dispatchers.IO)
        _isPaymentInProgress.value = false
        val session = activeSession
        activeSession = null
        session?.onComplete?.invoke(false, "The payment was cancelled. Please try again.")
    }

    /**
     * Set by launchCheckout, then taken and cleared by the first result callback, so onComplete
     * runs at most once per checkout; a callback that finds no session completes nothing.
     */
    internal var activeSession: PaymentSession? = null

    /**
     * Keeps the application context rather than the Activity, together with the caller's
     * completion callback.
     */
    data class PaymentSession(
        val amountInr: Double,
        val description: String,
        val packageType: String,
        val context: Context,
        val onComplete: (Boolean, String) -> Unit
    )

    /**
     * Preloads Razorpay Checkout assets.
     */
    fun preload(context: Context) {
        try {
            // The application context is passed, and any failure is only logged, so a failed
            // preload never stops the caller.
            Checkout.preload(context.applicationContext)
        } catch (e: Exception) {
            SafeLog.w(TAG, "Razorpay preload warning: ${e.message}")
        }
    }

    // Finds the Activity behind a Context, or null
    fun findActivity(context: Context): Activity? {
        // Walks the wrapper chain. For example, a themed wrapper around an Activity yields that
        // Activity on the second step. A chain that ends at a base context which is not a wrapper
        // returns null.
        var curr = context
        while (curr is ContextWrapper) {
            if (curr is Activity) return curr
            curr = curr.baseContext
        }
        return null
    }

    /**
     * Opens the web checkout in the browser, first asking for a billing name, phone and email
     * when the known phone or email is missing or invalid.
     */
    fun openWebCheckout(context: Context, amountInr: Double, description: String) {
        try {
            // Identity from the billing store is tried first; the signed-in user and the saved
            // profile only fill in what it leaves blank.
            val (resolvedContact, resolvedEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
            var phone = resolvedContact
            val secureVault = SecurePreferencesVault.getSensitivePrefs(context.applicationContext)
            val savedPhone = secureVault.getString("user_profile_phone", "")?.trim() ?: ""
            val savedEmail = secureVault.getString("user_profile_email", "")?.trim() ?: ""
            val savedName = secureVault.getString("user_profile_name", "")?.trim() ?: ""
            val authUser = SessionAuthManager.currentUser.value
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            // Rupees become paise with rounding: 499.99 * 100 gives 49998.999…, which rounds to
            // 49999, where truncation would lose a paisa.
            val paise = Math.round(amountInr * 100).toInt()

            // Fall back to the signed-in profile, then to the saved preferences
            if (phone.isBlank()) {
                phone = if (authUser?.phoneNumber?.isNotBlank() == true) authUser.phoneNumber.trim()
                else if (savedPhone.isNotBlank()) savedPhone
                else ""
            }

            // Each email source is used only if it is nonblank and contains @; otherwise the next
            // source is tried, ending with an empty string.
            val email = if (resolvedEmail.isNotBlank() && resolvedEmail.contains("@")) resolvedEmail.trim()
            else if (authUser?.email?.isNotBlank() == true && authUser.email.contains("@")) authUser.email.trim()
            else if (savedEmail.isNotBlank() && savedEmail.contains("@")) savedEmail.trim()
            else ""

            // Falls back to a fixed default name, which the prompt never treats as locked.
            val name = if (authUser?.displayName?.isNotBlank() == true) authUser.displayName.trim()
            else if (savedName.isNotBlank()) savedName.trim()
            else "WhoCaller User"

            // Phone validity counts digits only: "+91 98765-43210" has 12 digits and passes. The
            // email must also match the platform's email pattern.
            val emailValid = email.isNotBlank() && email.contains("@") && email.contains(".") && Patterns.EMAIL_ADDRESS.matcher(email).matches()
            val phoneValid = phone.replace(Regex("[^0-9]"), "").length >= 10

            val activity = findActivity(context)
            // Without an Activity no dialog can be shown, so checkout goes ahead with whatever was
            // resolved.
            if (activity != null && (!emailValid || !phoneValid)) {
                promptForBillingIdentity(
                    activity, name, phone, email,
                    onConfirmed = { inputName, inputPhone, inputEmail ->
                        secureVault.edit()
                            .putString("user_profile_name", inputName)
                            .putString("user_profile_phone", inputPhone)
                            .putString("user_profile_email", inputEmail)
                            .apply()

                        launchBrowserCheckout(context, deviceId, paise, inputPhone, inputEmail, inputName)
                    },
                    onCancel = {
                        TronConsoleNotifier.notify(context, "Billing checkout cancelled: Mobile number and valid email required for tax invoice.")
                    }
                )
                // The dialog now decides whether checkout runs, so the direct launch below must
                // not also happen.
                return
            }

            launchBrowserCheckout(context, deviceId, paise, phone, email, name)
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to launch web checkout fallback", e)
        }
    }

    /**
     * Starts ComputeBillingManager's browser checkout on the background scope and returns at once.
     */
    private fun launchBrowserCheckout(context: Context, deviceId: String, paise: Int, phone: String, email: String, name: String) {
        scope.launch { LaunchBrowserCheckoutTask(context).run() }
    }

    /**
     * Shows a modal dialog for name, phone and email. It calls onConfirmed only when the phone and
     * email are valid, and calls onCancel when the Activity is gone, the dialog cannot be shown or
     * Cancel is pressed. Fields whose values are already valid are disabled, and their original
     * values are passed through unchanged.
     */
    private fun promptForBillingIdentity(
        activity: Activity,
        currentName: String,
        currentPhone: String,
        currentEmail: String,
        onConfirmed: (name: String, phone: String, email: String) -> Unit,
        onCancel: () -> Unit
    ) {
        // Views and dialogs must be built on the UI thread, while callers may be on any thread.
        activity.runOnUiThread {
            // A finishing or destroyed Activity cannot host a dialog, so this is reported as a
            // cancel.
            if (activity.isFinishing || activity.isDestroyed) {
                onCancel()
                return@runOnUiThread
            }

            val density = activity.resources.displayMetrics.density
            // Paddings are given in dp and scaled by screen density; for example, 14 dp at density
            // 2.0 gives 28 px.
            val padding = (14 * density).toInt()

            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, (8 * density).toInt(), padding, (8 * density).toInt())
            }

            // A field locks when its value already passes the same check used on confirm, so a
            // known-valid phone or email cannot be edited; the default name never locks.
            val isNameLocked = currentName.isNotBlank() && currentName != "WhoCaller User"
            val isPhoneLocked = currentPhone.replace(Regex("[^0-9]"), "").length >= 10
            val isEmailLocked = currentEmail.isNotBlank() && currentEmail.contains("@") && Patterns.EMAIL_ADDRESS.matcher(currentEmail).matches()

            val nameInput = EditText(activity).apply {
                hint = "Your Name"
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                if (currentName.isNotBlank()) setText(currentName)
                if (isNameLocked) {
                    isEnabled = false
                    isFocusable = false
                    setTextColor(android.graphics.Color.GRAY)
                }
            }

            val phoneInput = EditText(activity).apply {
                hint = "Mobile Number (e.g. 9876543210)"
                inputType = android.text.InputType.TYPE_CLASS_PHONE
                if (currentPhone.isNotBlank()) setText(currentPhone)
                if (isPhoneLocked) {
                    isEnabled = false
                    isFocusable = false
                    setTextColor(android.graphics.Color.GRAY)
                }
            }

            val emailInput = EditText(activity).apply {
                hint = "Billing Email (for GST Tax Invoice)"
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                if (currentEmail.isNotBlank()) setText(currentEmail)
                if (isEmailLocked) {
                    isEnabled = false
                    isFocusable = false
                    setTextColor(android.graphics.Color.GRAY)
                }
            }

            val nameLabel = TextView(activity).apply {
                text = if (isNameLocked) "🔒 Name (Locked to Account Profile):" else "Account Name:"
                textSize = 12f
                setTextColor(android.graphics.Color.GRAY)
                setPadding(0, (4 * density).toInt(), 0, 0)
            }

            val phoneLabel = TextView(activity).apply {
                text = if (isPhoneLocked) "🔒 Mobile Number (Locked to Login Profile):" else "Mobile Number (Account Matching):"
                textSize = 12f
                setTextColor(android.graphics.Color.GRAY)
                setPadding(0, (6 * density).toInt(), 0, 0)
            }

            val emailLabel = TextView(activity).apply {
                text = if (isEmailLocked) "🔒 Billing Email (Locked to Login Profile):" else "Billing Email (Official GST Receipt):"
                textSize = 12f
                setTextColor(android.graphics.Color.GRAY)
                setPadding(0, (6 * density).toInt(), 0, 0)
            }

            container.addView(nameLabel)
            container.addView(nameInput)
            container.addView(phoneLabel)
            container.addView(phoneInput)
            container.addView(emailLabel)
            container.addView(emailInput)

            val dialog = AlertDialog.Builder(activity)
                .setTitle("Account Identity & Tax Invoice")
                .setMessage("Your payment will be strictly credited to this authenticated profile. Please confirm your billing email.")
                .setView(container)
                .setPositiveButton("Continue to Settle", null)
                .setNegativeButton("Cancel") { d, _ -> d.dismiss(); onCancel() }
                .setCancelable(false)
                .create()

            dialog.setOnShowListener {
                // getButton returns the button only once the dialog is shown, which is why the
                // handler is attached inside the show listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val finalName = if (isNameLocked) currentName else nameInput.text.toString().trim().ifBlank { "WhoCaller User" }
                    // Typed phone input keeps only digits and +: "+91 98765-43210" becomes
                    // "+919876543210".
                    val finalPhone = if (isPhoneLocked) currentPhone else phoneInput.text.toString().trim().replace(Regex("[^0-9+]"), "")
                    val finalEmail = if (isEmailLocked) currentEmail else emailInput.text.toString().trim()

                    // Both fields are checked before deciding, so both error messages can show at
                    // the same time.
                    val pDigits = finalPhone.replace(Regex("[^0-9]"), "").length
                    if (pDigits < 10) {
                        phoneInput.error = "Please enter a valid 10-digit mobile number"
                    }
                    val emailValid = finalEmail.isNotBlank() && finalEmail.contains("@") && finalEmail.contains(".") && Patterns.EMAIL_ADDRESS.matcher(finalEmail).matches()
                    if (!emailValid) emailInput.error = "Please enter a valid email address"

                    // Only when both are valid does the dialog close and confirm; otherwise it
                    // stays up with its errors.
                    if (pDigits >= 10 && emailValid) {
                        dialog.dismiss()
                        onConfirmed(finalName, finalPhone, finalEmail)
                    }
                }
            }

            // If show throws, the caller still learns of it through onCancel, so its in-progress
            // state can be reset.
            try { dialog.show() } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to show billing identity capture dialog", e)
                onCancel()
            }
        }
    }

    /**
     * Starts a Razorpay checkout over the given Activity. Only one payment may run at a time.
     */
    fun startPayment(
        activity: Activity,
        amountInr: Double,
        packageType: String,
        description: String = "WhoCaller Compute Credits & Pro Subscription",
        onComplete: (success: Boolean, message: String) -> Unit
    ) {
        // Guards against a second concurrent checkout. The rejected caller is told at once, and
        // the running payment's state is left untouched.
        if (_isPaymentInProgress.value) {
            SafeLog.w(TAG, "A payment is already on its way; a second payment was not started")
            onComplete(false, "A payment is already on its way. Please wait for it to finish before trying again.")
            return
        }

        // Set before any identity lookup, so a rapid second call already sees it. It is reset only
        // by the result callbacks or a cancelled prompt.
        _isPaymentInProgress.value = true
        val app = activity.applicationContext

        val (dbPhone, dbOauth) = ComputeBillingManager.getResolvedUserIdentity(app)
        val authUser = SessionAuthManager.currentUser.value
        // Any failure reading the Google account is treated as having no account.
        val googleAccount: GoogleSignInAccount? = try { GoogleSignIn.getLastSignedInAccount(app) } catch (e: Exception) { null }

        val securePrefs = SecurePreferencesVault.getSensitivePrefs(app)
        val localSettingsPrefs = app.getSharedPreferences("whocaller_secure_auth_vault", Context.MODE_PRIVATE)

        // The saved profile values are the last resort. The chains below override them in order
        // with the billing store, the signed-in user, the Google account (email and name only) and
        // the auth vault.
        var resolvedPhone = securePrefs.getString("user_profile_phone", "")?.trim() ?: ""
        var resolvedEmail = securePrefs.getString("user_profile_email", "")?.trim() ?: ""
        var resolvedName = securePrefs.getString("user_profile_name", "")?.trim() ?: ""

        // Fallbacks saved in the auth vault
        val vaultPhone = localSettingsPrefs.getString("auth_phone", "")?.trim() ?: ""
        val vaultEmail = localSettingsPrefs.getString("auth_email", "")?.trim() ?: ""
        val vaultName = localSettingsPrefs.getString("auth_name", "")?.trim() ?: ""

        // 1. Resolve Mobile Phone Identity
        if (dbPhone.isNotBlank()) resolvedPhone = dbPhone.trim()
        else if (authUser?.phoneNumber?.isNotBlank() == true) resolvedPhone = authUser.phoneNumber.trim()
        else if (vaultPhone.isNotBlank()) resolvedPhone = vaultPhone
        else if (resolvedPhone.isBlank()) resolvedPhone = ""

        // 2. Resolve Billing Email Identity
        if (dbOauth.isNotBlank() && dbOauth.contains("@")) resolvedEmail = dbOauth.trim()
        else if (authUser?.email?.isNotBlank() == true && authUser.email.contains("@")) resolvedEmail = authUser.email.trim()
        else if (googleAccount?.email?.isNotBlank() == true && googleAccount.email?.contains("@") == true) resolvedEmail = googleAccount.email!!.trim()
        else if (vaultEmail.isNotBlank() && vaultEmail.contains("@")) resolvedEmail = vaultEmail
        else if (resolvedEmail.isBlank() || !resolvedEmail.contains("@")) resolvedEmail = ""

        // 3. Resolve Display Name
        if (authUser?.displayName?.isNotBlank() == true) resolvedName = authUser.displayName.trim()
        else if (googleAccount?.displayName?.isNotBlank() == true) resolvedName = googleAccount.displayName!!.trim()
        else if (vaultName.isNotBlank()) resolvedName = vaultName
        else if (resolvedName.isBlank() || resolvedName == "WhoCaller User") resolvedName = "WhoCaller User"

        // With no email but a phone or device id, the rest is posted through the IO scope onto the
        // main thread; otherwise it continues on the calling thread. Either way,
        // proceedWithIdentity may show the prompt.
        if (resolvedEmail.isBlank() && (resolvedPhone.isNotBlank() || LicenseSecurityManager.getHardwareDeviceId(app).isNotBlank())) {
            scope.launch {
                // Continue on the UI thread, where the billing prompt may be shown
                withContext(Dispatchers.Main) {
                    proceedWithIdentity(activity, amountInr, packageType, description, resolvedName, resolvedPhone, resolvedEmail, securePrefs, localSettingsPrefs, onComplete)
                }
            }
        } else {
            proceedWithIdentity(activity, amountInr, packageType, description, resolvedName, resolvedPhone, resolvedEmail, securePrefs, localSettingsPrefs, onComplete)
        }
    }

    /**
     * Returns the current user's trimmed auth token when the cloud session is valid. It returns an
     * empty string for a null context, an invalid session, a missing token or any exception.
     */
    internal suspend fun renewSession(context: Context?): String {
        if (context == null) return ""
        return try {
            if (SessionAuthManager.ensureValidCloudSession(context)) {
                SessionAuthManager.currentUser.value?.authToken?.trim() ?: ""
            } else ""
        } catch (e: Exception) {
            SafeLog.w(TAG, "The session could not be renewed before the payment was confirmed", e)
            ""
        }
    }

    /**
     * Uses the same checks as the web path. If the prompt is cancelled, the in-progress flag is
     * cleared here, because no Razorpay callback will arrive for a checkout that never started.
     */
    private fun proceedWithIdentity(activity: Activity, amountInr: Double, packageType: String, description: String, name: String, phone: String, email: String, localSettings: SharedPreferences, secureVault: SharedPreferences, onComplete: (success: Boolean, message: String) -> Unit) {
        val emailValid = email.isNotBlank() && email.contains("@") && email.contains(".") && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        val phoneDigitsCount = phone.replace(Regex("[^0-9]"), "").length
        val phoneValid = phoneDigitsCount >= 10

        // With both values valid, the dialog is skipped entirely.
        if (emailValid && phoneValid) {
            launchCheckout(activity, amountInr, packageType, description, email, phone, name, onComplete)
            return
        }

        // Ask for the missing billing phone or email
        promptForBillingIdentity(
            activity, name, phone, email,
            onConfirmed = { inputName, inputPhone, inputEmail ->
                localSettings.edit().putString("user_profile_name", inputName).putString("user_profile_phone", inputPhone).putString("user_profile_email", inputEmail).apply()
                secureVault.edit().putString("auth_name", inputName).putString("auth_phone", inputPhone).putString("auth_email", inputEmail).apply()

                launchCheckout(activity, amountInr, packageType, description, inputEmail, inputPhone, inputName, onComplete)
            },
            onCancel = {
                _isPaymentInProgress.value = false
                onComplete(false, "Payment cancelled: Mobile number & valid email required for official tax invoice and account matching.")
            }
        )
    }

    /**
     * Records the session before launching, so the Razorpay callbacks can find the caller's
     * onComplete.
     */
    private fun launchCheckout(activity: Activity, amountInr: Double, packageType: String, description: String, email: String, phone: String, name: String, onComplete: (success: Boolean, message: String) -> Unit) {
        val app = activity.applicationContext
        activeSession = PaymentSession(amountInr, description, packageType, app, onComplete)
        _isPaymentInProgress.value = true
        _lastPaymentReference.value = null
        scope.launch { launchCheckoutWork(activity, phone, amountInr, description, email, name, packageType) }
    }

    /**
     * Runs the backend check on the IO dispatcher and returns its pair of success flag and
     * message.
     */
    internal suspend fun verifyPaymentWithBackend(context: Context?, paymentId: String?, orderId: String?, signature: String?, amountInr: Double, packageType: String, returnedEmail: String, returnedPhone: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { com.example.util.verifyPaymentWithBackend(context, returnedEmail, returnedPhone, paymentId.orEmpty(), orderId.orEmpty(), signature.orEmpty(), amountInr, packageType) }

    /**
     * Clears the flag first, so a new payment may start while verification runs in the background.
     */
    override fun onPaymentSuccess(razorpayPaymentID: String?, paymentData: PaymentData?) {
        _isPaymentInProgress.value = false
        // Prefers the id passed in directly, then a nonblank id from paymentData; it is null only
        // when both are missing or blank.
        val paymentId = if (!razorpayPaymentID.isNullOrBlank()) razorpayPaymentID else paymentData?.paymentId?.takeIf { it.isNotBlank() }
        // A missing order id or signature becomes an empty string rather than null before
        // verification.
        val orderId = paymentData?.orderId ?: ""
        val signature = paymentData?.signature ?: ""

        // Contact details returned by Razorpay
        val rzpEmail = paymentData?.userEmail?.trim() ?: ""
        val rzpPhone = paymentData?.userContact?.trim() ?: ""

        SafeLog.i(TAG, "Payment callback received; checking with your payment provider")

        val session = activeSession
        // The session is taken and cleared before any return, so a repeated callback cannot
        // complete it twice.
        activeSession = null

        // Without a payment id nothing can be verified, so the caller is told to check their
        // payment history and no reference is recorded.
        if (paymentId == null) { session?.onComplete?.invoke(false, "We could not confirm the payment reference. Please check your payment history before trying again."); return }

        _lastPaymentReference.value = paymentId
        // Verification runs on the IO scope and receives the session even when it is null, for
        // example when no checkout went through launchCheckout.
        scope.launch { onPaymentSuccessWork(session, paymentId, orderId, signature, rzpEmail, rzpPhone) }
    }

    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        _isPaymentInProgress.value = false
        SafeLog.w(TAG, "Payment did not complete (code=$code): ${SafeLog.textShape(response ?: "")}")

        val session = activeSession
        activeSession = null

        // An error always reports failure to the caller; no retry happens and no reference is
        // stored.
        session?.onComplete?.invoke(false, "Your payment did not go through, so nothing has been charged. Please try again in a moment.")
    }
}
