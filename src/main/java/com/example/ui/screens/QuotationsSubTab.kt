/*
 * The Quotations stage of the CRM pipeline: one QuotationsCardContent card per quoted client.
 * Editing, sending the document, moving the stage, closing the deal, logging an activity and
 * marking the loss all go back to the caller; a tap on the client opens their dashboard.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape

/**
 * [onMoveStage] receives the contact and the stage it goes to ("DEALS" when sent on); the
 * remaining handlers take the contact. [onPreviewModeSelect] opens the quotation document.
 */
@Composable
fun QuotationsSubTab(
    quotations: List<BusinessContactEntity>,
    onViewDashboard: (BusinessContactEntity) -> Unit,
    onEditQuotation: (BusinessContactEntity) -> Unit,
    onSendDocument: (BusinessContactEntity) -> Unit,
    onMoveStage: (BusinessContactEntity, String) -> Unit,
    onCloseDeal: (BusinessContactEntity) -> Unit,
    onLogActivity: (BusinessContactEntity) -> Unit,
    onMarkLoss: (BusinessContactEntity) -> Unit,
    onPreviewModeSelect: (BusinessContactEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    if (quotations.isEmpty()) {
        Text("No quotations yet. Convert a lead to send one.", modifier = modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("quotations_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(quotations, key = { it.phone }) { contact ->
            Card(modifier = Modifier.fillMaxWidth(), shape = AppShape.card) {
                QuotationsCardContent(
                    contact = contact,
                    onEditContact = onEditQuotation,
                    onDeleteQuotation = null,
                    onCallerClick = { _, _ -> onViewDashboard(contact) },
                    haptic = haptic,
                    onSendToDeals = { onMoveStage(it, "DEALS") },
                    onOpenCloseDeal = onCloseDeal,
                    context = context,
                    onMarkLost = onMarkLoss,
                )
                androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
                    TextButton(onClick = { onPreviewModeSelect(contact) }) { Text("View") }
                    TextButton(onClick = { onSendDocument(contact) }) { Text("Send") }
                    TextButton(onClick = { onLogActivity(contact) }) { Text("Log activity") }
                }
            }
        }
    }
}
