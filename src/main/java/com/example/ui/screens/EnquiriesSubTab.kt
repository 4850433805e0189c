/*
 * The Enquiries stage of the business CRM: one EnquiriesSubTabItemContent card per open enquiry,
 * newest first, with the add button on top. A tap on a card opens the contact's whole pipeline;
 * converting moves the enquiry on to the Leads stage. Every change goes back to the caller, which
 * owns the enquiries and the dialogs (AddEnquiryDialog, ContactFullPipelineViewerDialog).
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.EnquiryEntity
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * [onStageChange] gets the stage the user moves on to ("LEADS" after a conversion),
 * [onUpdateEnquiry] the enquiry and its new status, [onSendMessage] the number to message and
 * [onContactPerson] the enquiry whose customer is called. [activeOrgId] names the workspace the
 * enquiries belong to (blank: this phone only).
 */
@Composable
fun EnquiriesSubTab(
    enquiries: List<EnquiryEntity>,
    activeOrgId: String,
    onStageChange: (String) -> Unit,
    onAddInteraction: () -> Unit,
    onUpdateEnquiry: (EnquiryEntity, String) -> Unit,
    onDeleteEnquiry: (EnquiryEntity) -> Unit,
    onOpenCrmHub: (EnquiryEntity) -> Unit,
    onSendMessage: (String) -> Unit,
    onContactPerson: (EnquiryEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val sdf = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    val shown = remember(enquiries) { enquiries.filter { !it.isDeleted }.sortedByDescending { it.createdAt } }
    fun byPhone(phone: String) = shown.firstOrNull { it.phone == phone }
    val item = EnquiriesSubTabItemContent(
        items = shown,
        onViewPipeline = onOpenCrmHub,
        onCallerClick = { phone, _ -> byPhone(phone)?.let(onOpenCrmHub) },
        haptic = haptic,
        onDeleteEnquiry = onDeleteEnquiry,
        sdf = sdf,
        onOpenChat = { phone, _ -> onSendMessage(phone) },
        onDirectCall = { phone -> byPhone(phone)?.let(onContactPerson) },
        onConvertToLead = { enquiry ->
            onUpdateEnquiry(enquiry, "CONVERTED_LEAD")
            onStageChange("LEADS")
        },
    )
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("enquiries_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (activeOrgId.isBlank()) "${shown.size} enquiries" else "${shown.size} enquiries · $activeOrgId",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                TextButton(onClick = onAddInteraction) { Text("+ Add enquiry") }
            }
        }
        if (shown.isEmpty()) {
            item {
                Text("No enquiries yet.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        items(shown.size, key = { shown[it].id.takeIf { id -> id != 0L } ?: shown[it].enquiryNumber.ifBlank { "$it" } }) { index ->
            item(this, index)
        }
    }
}
