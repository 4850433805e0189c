/*
 * The Current (ongoing) Clients stage of the business CRM: one card per client with the contract
 * amount, what is still due, and the steps of the work in hand — site team, invoice, delivery
 * approved or failed, activity log. A tap on the client opens their dashboard. Every change goes
 * back to the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.util.CrmPipelineBoard
import com.example.util.PhoneNumberNormalizer

/** [onGenerateInvoice] gets the client and the amount still due (contract less advance paid). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CurrentClientsSubTab(
    currentClients: List<BusinessContactEntity>,
    onViewDashboard: (BusinessContactEntity) -> Unit,
    onManageSiteTeam: (BusinessContactEntity) -> Unit,
    onGenerateInvoice: (BusinessContactEntity, Double) -> Unit,
    onLogActivity: (BusinessContactEntity) -> Unit,
    onApproveDelivery: (BusinessContactEntity) -> Unit,
    onReportDeliveryFailed: (BusinessContactEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shown = remember(currentClients) { currentClients.filter { !it.isDeleted } }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("current_clients_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (shown.isEmpty()) {
            item { Text("No current clients yet. Move a signed deal here.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(shown, key = { it.phone }) { client ->
            val contract = if (client.closedDealAmount > 0.0) client.closedDealAmount else client.quotationAmount
            val due = (contract - client.advancePaidAmount).coerceAtLeast(0.0)
            Card(Modifier.fillMaxWidth(), shape = AppShape.card) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Column(Modifier.fillMaxWidth().clickable { onViewDashboard(client) }) {
                        Text(client.name.ifBlank { client.company.ifBlank { "Client" } }, fontWeight = FontWeight.Bold)
                        Text(
                            CrmPipelineBoard.phoneLabel(client.phone, PhoneNumberNormalizer.formatDisplay(client.phone)) + " · " + client.formattedClientId,
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (client.projectScope.isNotBlank()) Text(client.projectScope, style = MaterialTheme.typography.bodySmall)
                    Text(
                        "Contract ${CrmPipelineBoard.feeLabel(contract)} · Due ₹${due.toInt()}" +
                            (if (client.deliveryDeadline.isNotBlank()) " · by ${client.deliveryDeadline}" else ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        TextButton(onClick = { onManageSiteTeam(client) }) { Text("Site team") }
                        TextButton(onClick = { onGenerateInvoice(client, due) }) { Text("Invoice") }
                        TextButton(onClick = { onApproveDelivery(client) }) { Text("Delivered") }
                        TextButton(onClick = { onReportDeliveryFailed(client) }) { Text("Failed") }
                        TextButton(onClick = { onLogActivity(client) }) { Text("Log activity") }
                    }
                }
            }
        }
    }
}
