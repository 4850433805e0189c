/*
 * The AMC (annual maintenance contract) clients stage of the business CRM: one AmcClientItem card
 * per client under contract, renewals due shown first. The card's 360 button opens
 * Amc360ViewDialog with the client's enquiries; edit and delete go back to the caller as AMC
 * actions, and "New Lead" as a new service for the client.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity

/**
 * [onManageAmc] gets the client and what to do with its contract: "EDIT" (the caller opens
 * ManageAmcDialog) or "REMOVE". [onReportGeneric] exports the client's 360 report;
 * [onPreviewModeSelect] opens the client's preview; [onCall] dials a number.
 */
@Composable
fun AmcClientsSubTab(
    amcClients: List<BusinessContactEntity>,
    onViewDashboard: (BusinessContactEntity) -> Unit,
    onAddService: (BusinessContactEntity) -> Unit,
    onManageAmc: (BusinessContactEntity, String) -> Unit,
    onLogActivity: (BusinessContactEntity) -> Unit,
    allEnquiries: List<EnquiryEntity>,
    onReportGeneric: (BusinessContactEntity) -> Unit,
    onPreviewModeSelect: (BusinessContactEntity) -> Unit,
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val selected360Client = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val shown = remember(amcClients) {
        amcClients.filter { !it.isDeleted }
            .sortedByDescending { it.amcStatus.equals("DUE_FOR_RENEWAL", ignoreCase = true) }
    }
    val item = AmcClientItem(
        items = shown,
        onEditAmc = { onManageAmc(it, "EDIT") },
        onDeleteAmc = { onManageAmc(it, "REMOVE") },
        onCallerClick = { phone, _ -> shown.firstOrNull { it.phone == phone }?.let(onViewDashboard) },
        haptic = haptic,
        context = context,
        onStartNewLead = onAddService,
        onDirectCall = onCall,
        selected360Client = selected360Client,
    )
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("amc_clients_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (shown.isEmpty()) {
            item { Text("No clients under an AMC yet.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(shown.size, key = { shown[it].phone }) { index ->
            item(this, index)
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { onPreviewModeSelect(shown[index]) }) { Text("Preview") }
                TextButton(onClick = { onLogActivity(shown[index]) }) { Text("Log activity") }
            }
        }
    }
    selected360Client.value?.let { client ->
        Amc360ViewDialog(
            contact = client,
            allEnquiries = allEnquiries,
            onDismiss = { selected360Client.value = null },
            onExportPdf = { onReportGeneric(client) },
        )
    }
}
