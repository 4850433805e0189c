/*
 * Renders a payment wall that shows the outstanding amount, a pay button and a verify button.
 * Tapping pay sets a waiting flag and hands the overview to ComputeBillingManager.startPayment.
 * Tapping verify launches a coroutine that calls verifyOutstandingPayment, then either invokes
 * onPaymentVerified or shows an error. All UI state lives in remembered vars inside the main
 * composable. The private helpers only choose between Tron neon and Material rendering, based on
 * the cyberpunk flag and those vars.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.util.ComputeBillingManager
import kotlinx.coroutines.launch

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
                glyphColor = tronGoldBright.copy(alpha = 0.8f),
                glowColor = tronGold.copy(alpha = 0.5f),
                style = TronType.datReadout.copy(fontSize = 11.sp),
                glowRadius = 3.dp
            )
            TronNeonText(
                text = value,
                glyphColor = tronGoldBright.copy(alpha = 0.95f),
                glowColor = tronGold.copy(alpha = 0.6f),
                style = TronType.datReadout.copy(fontSize = 13.sp),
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

/* ── Shared row content for the pay and verify buttons ────────────────────
 * Cyber mode swaps the Material text for Tron neon text and gold glyphs. */

@Composable
private fun RowScope.PayButtonContent(
    cyberpunk: Boolean,
    amount: String?,
    isWaiting: Boolean
) {
    // The waiting branch replaces the card icon with a small spinner. That keeps the button's
    // icon-plus-text shape while the bank step is pending.
    if (isWaiting) {
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.sm),
            strokeWidth = 2.dp,
            color = if (cyberpunk) tronGoldBright else Color.White,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            TronNeonText(
                text = "WAITING FOR YOUR BANK",
                glyphColor = tronGoldBright.copy(alpha = 0.6f),
                glowColor = tronGold.copy(alpha = 0.5f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
                glowRadius = 8.dp,
            )
        } else {
            Text(
                text = "Waiting for your bank…",
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
                color = Color.White,
            )
        }
    } else {
        // The Material text below is always white regardless of theme, while this icon uses
        // onPrimary in Material mode.
        TronIcon(
            imageVector = Icons.Filled.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.md),
            tint = if (cyberpunk) tronGoldBright
            else MaterialTheme.colorScheme.onPrimary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            // The amount is interpolated directly: a label of "1,200" gives "PAY 1,200", and null
            // gives "PAY YOUR BILL". In Material mode the same inputs give "Pay 1,200 via
            // Razorpay" and "Pay your bill via Razorpay".
            TronNeonText(
                text = "PAY ${amount ?: "YOUR BILL"}",
                glyphColor = tronGoldBright,
                glowColor = tronGold.copy(alpha = 0.65f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
                glowRadius = 9.dp,
            )
        } else {
            Text(
                text = "Pay ${amount ?: "your bill"} via Razorpay",
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
                color = Color.White,
            )
        }
    }
}

/**
 * Mirrors PayButtonContent for the outlined button: a spinner plus checking text while isChecking
 * is true, otherwise a refresh icon plus the verify label. It uses primary instead of white, since
 * the outlined button has no filled background.
 */
@Composable
private fun RowScope.VerifyButtonContent(
    cyberpunk: Boolean,
    isChecking: Boolean
) {
    if (isChecking) {
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.sm),
            strokeWidth = 2.dp,
            color = if (cyberpunk) tronGoldBright else MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            TronNeonText(
                text = "CHECKING YOUR PAYMENT",
                glyphColor = tronGoldBright.copy(alpha = 0.6f),
                glowColor = tronGold.copy(alpha = 0.5f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 7.dp,
            )
        } else {
            // With no style given, this text takes the button's default content style, unlike the
            // idle label, which sets bodyMedium SemiBold.
            Text("Verifying with Razorpay...")
        }
    } else {
        // The refresh icon uses the small icon token, while the pay button's card icon uses the
        // medium one, so the secondary action reads as lighter.
        TronIcon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = if (cyberpunk) tronGoldBright
            else MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        if (cyberpunk) {
            TronNeonText(
                text = "VERIFY PAYMENT / REFRESH",
                glyphColor = tronGoldBright,
                glowColor = tronGold.copy(alpha = 0.5f),
                style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 7.dp,
            )
        } else {
            Text(
                "Verify Payment / Refresh",
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                ),
            )
        }
    }
}
