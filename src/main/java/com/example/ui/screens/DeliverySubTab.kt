/*
 * The Delivery stage of the business CRM: one DeliverySubTabItemContent card per dispatch, tinted
 * by its state (pending, approved, failed). Approving and reporting a failure open
 * ApproveDeliveryDialog and ReportDeliveryFailedDialog here; the AMC enrolment button of an
 * approved card opens the client's preview. Every change goes back to the caller.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity

/**
 * [onReportDeliveryFailed] gets the dispatch and the reason given; [onTrackRider] the dispatch
 * whose rider is followed; [onPreviewModeSelect] the client to edit or enrol in an AMC;
 * [onLogActivity] the client a new lead is started for; [onCall] dials a number.
 */
@Composable
fun DeliverySubTab(
    dispatches: List<BusinessContactEntity>,
    onViewDashboard: (BusinessContactEntity) -> Unit,
    onApproveDelivery: (BusinessContactEntity) -> Unit,
    onReportDeliveryFailed: (BusinessContactEntity, String) -> Unit,
    onLogActivity: (BusinessContactEntity) -> Unit,
    onTrackRider: (BusinessContactEntity) -> Unit,
    onPreviewModeSelect: (BusinessContactEntity) -> Unit,
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val amcDialogContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val approveDialogContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val failDialogContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val shown = remember(dispatches) { dispatches.filter { !it.isDeleted } }
    val item = DeliverySubTabItemContent(
        items = shown,
        onEditContact = onPreviewModeSelect,
        onDeleteDelivery = null,
        onCallerClick = { phone, _ -> shown.firstOrNull { it.phone == phone }?.let(onViewDashboard) },
        haptic = haptic,
        context = context,
        onStartNewLead = onLogActivity,
        onDirectCall = onCall,
        amcDialogContact = amcDialogContact,
        approveDialogContact = approveDialogContact,
        failDialogContact = failDialogContact,
    )
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("delivery_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (shown.isEmpty()) {
            item { Text("Nothing dispatched yet.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(shown.size, key = { shown[it].phone }) { index ->
            item(this, index)
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { onTrackRider(shown[index]) }) { Text("Track rider") }
            }
        }
    }
    approveDialogContact.value?.let { contact ->
        ApproveDeliveryDialog(
            contact = contact,
            onDismiss = { approveDialogContact.value = null },
            onConfirm = { _, _ -> approveDialogContact.value = null; onApproveDelivery(contact) },
        )
    }
    failDialogContact.value?.let { contact ->
        ReportDeliveryFailedDialog(
            contact = contact,
            onDismiss = { failDialogContact.value = null },
            onConfirm = { reason, _ -> failDialogContact.value = null; onReportDeliveryFailed(contact, reason) },
        )
    }
    amcDialogContact.value?.let { contact ->
        LaunchedEffect(contact) {
            amcDialogContact.value = null
            onPreviewModeSelect(contact)
        }
    }
}
