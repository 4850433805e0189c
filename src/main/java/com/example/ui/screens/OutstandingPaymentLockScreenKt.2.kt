/*
 * Renders the sync button's content and handles the pay and connect clicks of an
 * outstanding-payment lock screen. Both handlers report progress through a shared status text
 * state. The shared connecting flag links background work to the button: SyncButtonContent shows a
 * spinner while it is true and a refresh label otherwise. Confirmation after a successful payment
 * and account connection both run as coroutines launched in the caller's scope.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.util.PaymentGatewayHelper
import com.example.util.PaymentWall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.SyncButtonContent(tron: Boolean, connecting: MutableState<Boolean>) {
    // While connecting is true the progress label is shown. onConnectClick sets the flag, and the
    // same state object is passed to runPaymentConfirm and runConnectAccount, so the button
    // follows whichever of them is running.
    if (connecting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(AppTokens.Icon.sm),
            color = if (tron) tronGoldBright else Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
        // When tron is true, neon-styled text is used; otherwise plain white Material text is
        // shown.
        if (tron) TronNeonText(
            text = "CHECKING YOUR ACCOUNT",
            glowColor = tronGoldBright.copy(alpha = 0.6f),
            shadowColor = tronGold.copy(alpha = 0.5f),
            style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
            spacing = 7.dp
        ) else Text("Checking your account...", color = Color.White)
    } else {
        TronIcon(Icons.Filled.Refresh, null, modifier = Modifier.size(AppTokens.Icon.md), tint = if (tron) tronGoldBright else Color.White)
        Spacer(Modifier.width(8.dp))
        if (tron) TronNeonText(
            text = "SYNC NOW",
            glowColor = tronGoldBright,
            shadowColor = tronGold.copy(alpha = 0.6f),
            style = TronType.hudLabel.copy(fontSize = AppTokens.Type.labelLg, lineHeight = 20.sp),
            spacing = 8.dp
        ) else Text("⚡ Sync Now", color = Color.White, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
    }
}

private fun onPayClick(
    context: Context,
    amount: Double,
    paymentBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
    onSuccess: () -> Unit,
    connecting: MutableState<Boolean>
) {
    // PaymentWall decides from the busy flag whether a checkout may begin. Setting paymentBusy
    // right afterwards keeps repeated taps from opening a second checkout.
    if (!PaymentWall.mayStartPayment(paymentBusy.value)) return
    paymentBusy.value = true
    // A direct cast to Activity is tried first; findActivity is used only when that cast fails.
    val activity = (context as? Activity) ?: PaymentGatewayHelper.findActivity(context)
    if (activity != null) {
        PaymentGatewayHelper.startPayment(activity, amount, "BILLING_SETTLEMENT", "WhoCaller Service Usage") { success, msg ->
            paymentBusy.value = false
            if (success) {
                status.value = "We have your payment. We are confirming it with your account now..."
                // Confirmation gets the same connecting and status states, so the button shows
                // progress while the payment is matched to the account.
                scope.launch { runPaymentConfirm(context, onSuccess, connecting, status) }
            } else status.value = if (msg.isNotBlank()) "❌ $msg" else "❌ We could not confirm your payment just yet. Your money is safe - please try again in a moment."
        }
    } else {
        // No hosting activity: fall back to the web checkout
        paymentBusy.value = false
        // Unlike startPayment, the web checkout gets no reference code and no result callback, so
        // no confirmation is launched from here.
        PaymentGatewayHelper.openWebCheckout(context, amount, "WhoCaller Service Usage")
    }
}

private fun onConnectClick(
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    status: MutableState<String>,
    context: Context,
    onSuccess: () -> Unit
) {
    // Taps are ignored while a connection is running. The flag is set before the launch, so a
    // second tap is rejected at once.
    if (connecting.value) return
    connecting.value = true
    status.value = "Connecting to your WhoCaller account..."
    scope.launch { runConnectAccount(context, onSuccess, status, connecting) }
}

// Accessors for a Boolean state flag of the lock screen
private fun readFlag(source: MutableState<Boolean>): Boolean = source.value

/**
 * Writing a MutableState triggers recomposition of composables that read it, such as
 * SyncButtonContent.
 */
private fun writeFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}
