/*
 * The Leads stage of the business CRM: one LeadsSubTabItemsIndexed card per lead, filtered by the
 * lead tag chips on top ("All" shows every lead). The stage chips on a card relabel the lead, its
 * quote button converts it to a quotation, its WhatsApp and call buttons log that activity, and
 * its edit and delete buttons open the lead's preview and confirm its loss. Every change goes back
 * to the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity

/**
 * [onUpdateLabel] gets the lead and its new stage, [onLogActivity] the lead and the kind of
 * contact made ("WHATSAPP" or "CALL"), [onPreviewModeBackChip] is called when the tag filter is
 * cleared.
 */
@Composable
fun LeadsSubTab(
    leads: List<BusinessContactEntity>,
    allLeadTags: List<String>,
    onToggleFavorite: (BusinessContactEntity) -> Unit,
    onUpdateLabel: (BusinessContactEntity, String) -> Unit,
    onViewDashboard: (BusinessContactEntity) -> Unit,
    onLogActivity: (BusinessContactEntity, String) -> Unit,
    onConvertToQuotation: (BusinessContactEntity) -> Unit,
    onConfirmLeadLoss: (BusinessContactEntity) -> Unit,
    onPreviewModeSelect: (BusinessContactEntity) -> Unit,
    onPreviewModeBackChip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    var activeTag by rememberSaveable { mutableStateOf("All") }
    val shown = remember(leads, activeTag) {
        leads.filter { !it.isDeleted && (activeTag == "All" || it.tags.contains(activeTag, ignoreCase = true)) }
    }
    fun byPhone(phone: String) = shown.firstOrNull { it.phone == phone }
    val item = LeadsSubTabItemsIndexed(
        items = shown,
        onCallerClick = { phone, _ -> byPhone(phone)?.let(onViewDashboard) },
        haptic = haptic,
        onEditContact = onPreviewModeSelect,
        onDeleteLead = onConfirmLeadLoss,
        onUpdateLeadStatus = onUpdateLabel,
        context = context,
        onOpenSendQuotation = onConvertToQuotation,
        onOpenChat = { phone, _ -> byPhone(phone)?.let { onLogActivity(it, "WHATSAPP") } },
        onDirectCall = { phone -> byPhone(phone)?.let { onLogActivity(it, "CALL") } },
    )
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("leads_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (allLeadTags.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(allLeadTags) { tag ->
                        FilterChip(
                            selected = tag == activeTag,
                            onClick = {
                                val clearing = tag == activeTag || tag == "All"
                                activeTag = if (clearing) "All" else tag
                                if (clearing) onPreviewModeBackChip()
                            },
                            label = { Text(tag) },
                        )
                    }
                }
            }
        }
        if (shown.isEmpty()) {
            item { Text("No leads here yet.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(shown.size, key = { shown[it].phone }) { index -> item(this, index) }
    }
}
