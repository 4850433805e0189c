/*
 * The usage paywall: this cycle's usage, limit and amount due from the wallet, the way to pay what
 * is owed and the billing service's notice about it, a custom usage limit, the spend alert
 * (SetAlertAmountDialog, setAlertUsageAmount), the cycle's statements, each also as a PDF
 * (UsagePdfGenerator), and a voucher to redeem (redeemCloudVoucher). MainActivity shows it as a wall when
 * the refreshed figures say the account cannot pay (FeatureUsageTracker.accountCannotPayFor), and
 * Settings opens it as a page that Back leaves. Button contents and rows are the shared lambdas of
 * UsagePaywallScreenLambdas.kt.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import com.example.util.ComputeBillingManager
import kotlinx.coroutines.launch

// The paywall's own palette, which its shared lambdas (UsagePaywallScreenLambdas.kt) paint with.
internal val appleAccent = Color(0xFF007AFF)
internal val appleOnAccent = Color.White
internal val appleInk = Color(0xFF1D1D1F)
internal val appleBody = Color(0xFF6E6E73)
internal val appleBand = Color(0xFFF2F2F7)
internal val appleOverdueInk = Color(0xFFD70015)

/**
 * [dismissable] false makes it a wall: Back does nothing and no back row shows. [onRefresh] asks
 * the billing service for fresh figures; [overview] defaults to the wallet's current cycle.
 */
@Composable
fun UsagePaywallScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onRefresh: (() -> Unit)? = null,
    overview: ComputeBillingManager.BillingCycleOverview? = null,
    isLoading: Boolean = false,
    error: String? = null,
    dismissable: Boolean = true,
) {
    BackHandler { if (dismissable) onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wallet by ComputeBillingManager.walletState.collectAsState()
    val cycle = overview ?: wallet.billingCycle
    val refresh = onRefresh ?: { ComputeBillingManager.fetchBillingCycleOverview(context, force = true); Unit }
    var editingLimit by remember { mutableStateOf(false) }
    var limitText by remember { mutableStateOf("") }
    var limitMessage by remember { mutableStateOf<String?>(null) }
    val symbol = cycle.currencySymbol.ifBlank { "₹" }
    val notice by ComputeBillingManager.billingNotice.collectAsState()
    var editingAlert by remember { mutableStateOf(false) }
    var alertMessage by remember { mutableStateOf<String?>(null) }
    var voucher by remember { mutableStateOf("") }
    var voucherMessage by remember { mutableStateOf<String?>(null) }
    if (editingAlert) {
        com.example.ui.components.SetAlertAmountDialog(cycle.alertAmountInr, cycle.usageLimitInr, onDismiss = { editingAlert = false }) { amount ->
            editingAlert = false
            scope.launch {
                alertMessage = com.example.util.setAlertUsageAmount(context, amount).fold(
                    onSuccess = { "Alert set at $symbol%.2f".format(amount) },
                    onFailure = { it.message ?: "The alert could not be saved." }
                )
            }
        }
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (dismissable) Row(Modifier.clickable(onClick = onBack)) { backRow() }
        Text("Usage and billing", style = MaterialTheme.typography.headlineSmall)
        Text("Plan: ${wallet.planTier}")
        Text("Used this cycle: $symbol%.2f".format(cycle.accruedAmountInr))
        Text("Usage limit: $symbol%.2f".format(cycle.usageLimitInr))
        if (cycle.outstandingAmountInr > 0.0) Text("Outstanding: $symbol%.2f".format(cycle.outstandingAmountInr))
        Text("Status: ${cycle.cycleStatus.ifBlank { "—" }}")
        if (cycle.isUsageLimitReached || cycle.isOverdue) {
            Text("Your usage limit is reached. Pay to keep paid features on.", color = MaterialTheme.colorScheme.error)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (isLoading) Text("Reading your figures…")
        cloudSyncRow()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { ComputeBillingManager.startPayment(context, cycle) }, content = addMoneyButtonContent)
            OutlinedButton(onClick = refresh, content = if (error != null) retryButtonContent else refreshOutlinedButtonContent)
        }
        notice?.let { Text(it) }

        rupeeLimitRow()
        if (editingLimit) {
            OutlinedTextField(
                limitText, { limitText = it.filter { c -> c.isDigit() || c == '.' } },
                label = customLimitLabel, placeholder = enterLimitLabel, singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        val limit = limitText.toDoubleOrNull() ?: return@Button
                        scope.launch {
                            limitMessage = ComputeBillingManager.setUsageLimit(context, limit).fold(
                                onSuccess = { editingLimit = false; refresh(); "Limit saved: $symbol%.2f".format(it) },
                                onFailure = { it.message ?: "The limit could not be saved." }
                            )
                        }
                    },
                    content = saveLimitButtonContent
                )
                TextButton(onClick = { editingLimit = false }, content = cancelLimitButtonContent)
            }
        } else {
            TextButton(onClick = { editingLimit = true }) { Text("Change my limit") }
        }
        limitMessage?.let { Text(it) }
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text("Spend alert: " + if (cycle.alertAmountInr > 0.0) "$symbol%.2f".format(cycle.alertAmountInr) else "off", Modifier.weight(1f))
            TextButton(onClick = { editingAlert = true }) { Text("Set spend alert") }
        }
        alertMessage?.let { Text(it) }

        statementRow()
        val statements = cycle.pastInvoices.filter { it.statementUrl.isNotBlank() || it.invoiceId.isNotBlank() }
        if (statements.isEmpty()) noStatementsColumn()
        statements.forEach { invoice ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${invoice.issuedAtFormatted} · $symbol%.2f · ${invoice.status}".format(invoice.totalAmountInr), Modifier.weight(1f))
                if (invoice.statementUrl.isNotBlank()) TextButton(onClick = { openStatementUrl(context, invoice.statementUrl) }, content = viewOnlineButtonContent)
                TextButton(onClick = { com.example.util.UsagePdfGenerator.generateAndOpenUsagePdf(context, cycle, invoice) }) { Text("PDF") }
            }
        }

        OutlinedTextField(voucher, { voucher = it }, label = { Text("Voucher code") }, singleLine = true)
        Button(
            onClick = {
                scope.launch {
                    voucherMessage = com.example.util.redeemCloudVoucher(voucher, context).fold({ it }, { it.message ?: "The voucher could not be redeemed." })
                }
            },
            enabled = voucher.isNotBlank(),
        ) { Text("Redeem voucher") }
        voucherMessage?.let { Text(it) }
    }
}
