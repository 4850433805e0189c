/*
 * The Deals & Contracts stage of the business CRM: one DealsAndContractsItemContent card per
 * closed deal, with the paperwork chips (agreement, invoice / PO, e-sign) and the step on to the
 * current clients. Every change goes back to the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity

/**
 * [onMovetoDispatch] gets the deal and the stage it moves to ("ONGOING_CLIENT"); [onViewContract]
 * toggles the contract's e-sign approval; [onCall] dials the client's number.
 */
@Composable
fun DealsAndContractsSubTab(
    deals: List<BusinessContactEntity>,
    onViewDashboard: (BusinessContactEntity) -> Unit,
    onViewContract: (BusinessContactEntity) -> Unit,
    onAttachSignedContract: (BusinessContactEntity) -> Unit,
    onVerifyPO: (BusinessContactEntity) -> Unit,
    onAssignEngineer: (BusinessContactEntity) -> Unit,
    onMovetoDispatch: (BusinessContactEntity, String) -> Unit,
    onViewQuotation: (BusinessContactEntity) -> Unit,
    onLogActivity: (BusinessContactEntity) -> Unit,
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val shown = remember(deals) { deals.filter { !it.isDeleted } }
    val item = DealsAndContractsItemContent(
        items = shown,
        onCallerClick = { phone, _ -> shown.firstOrNull { it.phone == phone }?.let(onViewDashboard) },
        haptic = haptic,
        onUploadAgreement = onAttachSignedContract,
        onUploadInvoice = onVerifyPO,
        onToggleEsignApproval = onViewContract,
        onPromoteToCurrentClient = { onMovetoDispatch(it, "ONGOING_CLIENT") },
        onEditDeal = onViewQuotation,
        onDirectCall = { onLogActivity(it); onCall(it.phone) },
        context = context,
    )
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("deals_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (shown.isEmpty()) {
            item { Text("No deals yet. Close a quotation to start one.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(shown.size, key = { shown[it].phone }) { index ->
            item(this, index)
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { onAssignEngineer(shown[index]) }) { Text("Assign engineer") }
            }
        }
    }
}
