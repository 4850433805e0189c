/*
 * Held out of the build: the second version of OutstandingPaymentLockScreen (overview, cyberpunk,
 * onPaymentVerified). Its Kotlin signature is the same as the fuller version in
 * OutstandingPaymentLockScreen.kt (overview, isDailySyncLock, onPaymentSuccess), so the two cannot be
 * overloads, and no caller uses this one.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.AppConfig
import com.example.util.ComputeBillingManager
import com.example.util.PaymentGatewayHelper
import com.example.util.PaymentReconciliation
import com.example.util.PaymentWall
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import com.example.util.UnifiedBillingEngine
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronTextBody
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CurrencyHelper
import com.example.util.LicenseSecurityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import kotlinx.coroutines.launch
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.ResponsiveUtils
import com.example.ui.theme.TronLabelFontFamily
import com.example.ui.theme.TronOrbitronFamily
import com.example.ui.theme.TronRed
import kotlinx.coroutines.CoroutineScope
import android.app.Activity
import com.example.ui.components.TronConsoleNotifier

/*
 * Renders a payment wall that shows the outstanding amount, a pay button and a verify button.
 * Tapping pay sets a waiting flag and hands the overview to ComputeBillingManager.startPayment.
 * Tapping verify launches a coroutine that calls verifyOutstandingPayment, then either invokes
 * onPaymentVerified or shows an error. All UI state lives in remembered vars inside the main
 * composable. The private helpers only choose between Tron neon and Material rendering, based on
 * the cyberpunk flag and those vars.
 */
/**
 * Blocks every tab behind a full-screen Razorpay payment wall while the Compute
 * bill has an outstanding balance.
 *
 * The pay button starts a Razorpay payment; "Verify Payment / Refresh" checks
 * the payment with Razorpay on demand. Runs in-theme: Tron gold neon with HUD
 * type (Cyber mode) or plain Material (Home mode).
 */

@Composable
fun OutstandingPaymentLockScreen(
    overview: ComputeBillingManager.BillingCycleOverview,
    cyberpunk: Boolean,
    onPaymentVerified: () -> Unit = {},
) {
    // Both billing calls need this context. The scope is tied to this composition, so a
    // verification still running when the screen leaves composition is cancelled with it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flag guards its own button against repeated taps and switches that button's content to
    // a spinner. The two flags are independent, so paying and verifying can be in progress at the
    // same time.
    var isChecking by remember { mutableStateOf(false) }
    var isWaitingForBank by remember { mutableStateOf(false) }
    // An empty string means there is nothing to show; the blocks at the bottom of the column
    // render a message only when its string is non-empty.
    var statusMessage by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    // A null label is handled downstream rather than here: the bill row shows "—" and the pay
    // button says "your bill" instead of an amount.
    val amount: String? = overview.outstandingAmountLabel

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // For example, with a null label this row reads "Outstanding" on the left and "—" on the
        // right.
        BillLineRow("Outstanding", amount ?: "—", cyberpunk)
        Spacer(modifier = Modifier.height(16.dp))
        // A tap while isWaitingForBank is already true does nothing, so repeated taps cannot start
        // a second payment. The tap also clears errorMessage, so an earlier "not received" message
        // does not linger beside the new attempt.
        Button(
            onClick = {
                if (!isWaitingForBank) {
                    isWaitingForBank = true
                    errorMessage = ""
                    ComputeBillingManager.startPayment(context, overview)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The content is recomposed from isWaitingForBank: it shows a card icon with the pay
            // label while idle, and a spinner with waiting text after the first tap.
            PayButtonContent(cyberpunk, amount, isWaitingForBank)
        }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                // Ignore taps while a check is already running.
                if (!isChecking) {
                    // The flag and status text are set synchronously before launching, so the very
                    // next recomposition already shows the spinner and blocks further taps.
                    isChecking = true
                    statusMessage = "Checking your payment with Razorpay..."
                    // The suspend verification call runs in this coroutine. The finally block
                    // clears the status text and re-enables the button whether the check returns
                    // true, returns false, throws or is cancelled.
                    scope.launch {
                        try {
                            // On true, control passes to the caller's callback, and this screen
                            // takes no further action itself. On false, the screen stays and shows
                            // the error line below.
                            if (ComputeBillingManager.verifyOutstandingPayment(context)) {
                                onPaymentVerified()
                            } else {
                                errorMessage = "Payment not received yet."
                            }
                        } finally {
                            statusMessage = ""
                            isChecking = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            VerifyButtonContent(cyberpunk, isChecking)
        }
        // The status line is present only while a verification is in flight, because the finally
        // block empties statusMessage when the check ends.
        if (statusMessage.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(statusMessage)
        }
        // The error text uses the Material error colour in both modes.
        if (errorMessage.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(errorMessage, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Lays out one label/value pair across the full width. SpaceBetween pushes the value to the far
 * edge of the row.
 */
@Composable
private fun BillLineRow(
    label: String,
    value: String,
    cyberpunk: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The neon texts carry no weight modifier, so SpaceBetween alone separates them. The value
        // is drawn brighter and slightly larger than the label.
        if (cyberpunk) {
            TronNeonText(
                text = label,
                color = TronGoldBright.copy(alpha = 0.8f),
                glowColor = TronGold.copy(alpha = 0.5f),
                style = TronType.displayNumber.copy(fontSize = 11.sp),
                glowRadius = 3.dp
            )
            TronNeonText(
                text = value,
                color = TronGoldBright.copy(alpha = 0.95f),
                glowColor = TronGold.copy(alpha = 0.6f),
                style = TronType.displayNumber.copy(fontSize = 13.sp),
                glowRadius = 4.dp
            )
        } else {
            // Weight 1f lets the label take all the leftover width, which keeps the value flush to
            // the end edge even when the label is long.
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                ),
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

