/*
 * The admin portal's dashboard once unlocked: the filter chips (FilterItemContent over
 * AdminDashboardFilter) and, under each filter, the blocks of
 * ComposableSingletonsMasterAdminPortalScreenKt its words belong to. They are fed from
 * ComputeBillingManager's wallet and billing cycle, the module prices LiveModulePricingFetcher
 * brings, the service states CloudServiceStatesFetcher asks for, the staff devices and the
 * receivables; a block without data shows its empty card.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity
import com.example.ui.components.StaffDevicesLoader
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CloudServiceStatesFetcher
import com.example.util.ComputeBillingManager
import com.example.util.FeatureUsageTracker
import com.example.util.RazorpayXInvoiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val blocks = ComposableSingletonsMasterAdminPortalScreenKt

private fun inr(amount: Double) = "₹%.2f".format(amount)

@Composable
internal fun AdminDashboard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val filters = remember { AdminDashboardFilter.values() }
    val selected = remember { mutableStateOf(AdminDashboardFilter.OVERVIEW) }
    val tron = WhoCallerThemeStyle.isTron()
    val chip = remember(tron) { FilterItemContent(filters, tron, selected) }
    val wallet by ComputeBillingManager.walletState.collectAsState()
    val rates by FeatureUsageTracker.liveRatesState.collectAsState()
    remember { RazorpayXInvoiceManager.init(context) }
    val invoices by RazorpayXInvoiceManager.invoices.collectAsState()
    val deviceId by produceState("", context) { produceDeviceId(context) }
    val staff by produceState(emptyList<StaffDeviceEntity>(), context) {
        value = withContext(Dispatchers.IO) { StaffDevicesLoader(WhoCallerDatabase.getDatabase(context)).load() }
    }
    val states = remember { mutableStateOf<Map<String, String>?>(null) }
    // One catch-up with the master brings the wallet, the billing cycle and the module prices.
    LaunchedEffect(Unit) { ComputeBillingManager.syncWithCloud(context) }
    LaunchedEffect(selected.value) {
        if (selected.value == AdminDashboardFilter.INFRA_HOSTINGER) {
            states.value = null
            states.value = CloudServiceStatesFetcher(context).execute()
        }
    }
    val cycle = wallet.billingCycle
    val buttons = listOf(
        blocks.refreshMirrorButtonContent to suspend { ComputeBillingManager.syncWithCloud(context, force = true).join() },
        blocks.syncNowButtonContent to suspend { ComputeBillingManager.syncBillingState(context, deviceId) },
        blocks.restartTimingButtonContent to suspend { FeatureUsageTracker.resumeAllFeatures(context) },
        blocks.reloadWalletButtonContent to suspend { ComputeBillingManager.syncWalletFromCloud(context).join() },
    )
    Column(modifier) {
        LazyRow(Modifier.testTag("admin_filters"), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(filters.size) { chip(this, it) } }
        if (selected.value == AdminDashboardFilter.RECEIVABLES_AND_USAGE) AdminReceivablesSection(Modifier.weight(1f))
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (selected.value) {
                AdminDashboardFilter.OVERVIEW -> {
                    val summary = RazorpayXInvoiceManager.getReceivablesSummary()
                    items(listOf(
                        ExecutiveKpi("Your invoices", "${invoices.size}", "${summary.overdueCount} overdue", summary.overdueCount == 0,
                            Icons.Default.Receipt, "Invoices", "${inr(summary.totalOutstanding)} outstanding"),
                        ExecutiveKpi("Your team", "${staff.count { it.pairingStatus == "PAIRED" }}", "paired", staff.isNotEmpty(), Icons.Default.People, "Team", "Staff devices"),
                        ExecutiveKpi("Your spending", inr(wallet.totalSpendInr), wallet.planTier, !wallet.isLocked,
                            Icons.Default.AccountBalanceWallet, "Spending", "Wallet ${inr(wallet.balanceInr)}"),
                    )) { kpi -> AdminConsoleCard(Modifier.fillMaxWidth()) { AdminKpiCard(kpi) } }
                }
                AdminDashboardFilter.RECEIVABLES_AND_USAGE -> {
                    item(content = blocks.usageSectionTitle)
                    items(cycle.itemizedBreakdown) { Text("${FeatureUsageTracker.getMetadata(it.featureTag)?.title ?: it.featureTag} · ${it.minutesUsed} min · ${inr(it.subtotalInr)}") }
                    if (staff.isEmpty()) item(content = blocks.noStaffItem)
                    items(staff) { Text("${it.staffName} · ${it.staffPhone} · ${it.pairingStatus}") }
                }
                AdminDashboardFilter.GROWTH_METRICS -> {
                    item(content = blocks.growthSectionTitle)
                    item(content = blocks.nothingCountedCard)
                }
                AdminDashboardFilter.UNIT_ECONOMICS -> {
                    item(content = blocks.costsSectionTitle)
                    item(content = blocks.livePricesCaption)
                    if (rates.isEmpty()) item(content = blocks.noPricesCard)
                    items(rates.toList()) { (tag, rate) -> Text("${FeatureUsageTracker.getMetadata(tag)?.title ?: tag} · ${inr(rate)} a minute") }
                }
                AdminDashboardFilter.AI_ALARMS_STATUS -> {
                    item(content = blocks.alarmsAssistantsSectionTitle)
                    item(content = blocks.fromYourAccountCard)
                    items(cycle.services.toList()) { (tag, status) ->
                        Text("${FeatureUsageTracker.getMetadata(tag)?.title ?: tag} · $status · ${rates[tag]?.let { inr(it) + " a minute" } ?: "no price"}")
                    }
                }
                AdminDashboardFilter.INFRA_HOSTINGER -> {
                    item(content = blocks.servicesSectionTitle)
                    item(content = blocks.checkedFromPhoneCard)
                    val answered = states.value
                    if (answered == null) item(content = blocks.stillCheckingCard)
                    else items(answered.toList()) { (tag, state) -> Text("${FeatureUsageTracker.getMetadata(tag)?.title ?: tag} · $state") }
                }
                AdminDashboardFilter.BILLING_DIAGNOSTICS -> {
                    item(content = blocks.accountGlanceSectionTitle)
                    item { Text("Wallet ${inr(wallet.balanceInr)} · spent ${inr(wallet.totalSpendInr)} · ${wallet.planTier}") }
                    item { Text("Cycle ${cycle.cycleStatus.ifBlank { "not read yet" }} · outstanding ${inr(cycle.outstandingAmountInr)}") }
                    items(buttons) { (face, job) -> OutlinedButton(onClick = { scope.launch { job() } }, content = face) }
                }
                AdminDashboardFilter.SECURITY_AND_AUDIT_TRACKER -> {
                    item(content = blocks.privacyCard)
                    item { OutlinedButton(onClick = { scope.launch { reconcileAuditAndNotify(context) } }, content = blocks.checkRecordsButtonContent) }
                    item { AdminConsoleCard(Modifier.fillMaxWidth(), content = blocks.deviceConnectionCardContent) }
                    item { Text("Device ID: $deviceId") }
                }
            }
            item(content = blocks.bottomSpacerItem)
        }
    }
}
