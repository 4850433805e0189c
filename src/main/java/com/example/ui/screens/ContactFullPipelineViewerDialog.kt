/*
 * The full pipeline of one business contact in a dialog: the contact, the stage it stands at with
 * the stages it may move to, every enquiry it has raised (matched on the phone number) as compact
 * cards, and shortcuts into the enquiries tab and the marketing campaigns for this contact.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity
import com.example.data.model.LeadStatusConstants
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer

/**
 * Shows [contact]'s pipeline. A stage chip calls onSetContactStage with the new stage (only the
 * moves LeadStatusConstants.isValidTransition allows are offered); the two shortcuts call
 * onNavigateToEnquiries and onNavigateToCampaigns with the contact's phone and name.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContactFullPipelineViewerDialog(
    contact: BusinessContactEntity,
    enquiries: List<EnquiryEntity>,
    onDismiss: () -> Unit,
    onSetContactStage: (String) -> Unit,
    onNavigateToEnquiries: (String, String) -> Unit,
    onNavigateToCampaigns: (String, String) -> Unit,
) {
    val phone = remember(contact.phone) { PhoneNumberNormalizer.normalize(contact.phone) }
    val own = remember(enquiries, phone) {
        enquiries.filter { !it.isDeleted && PhoneNumberNormalizer.normalize(it.phone) == phone }
    }
    val stage = LeadStatusConstants.normalizeLeadStatus(contact.leadStatus, contact.isLead)
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            Column {
                TextButton(onClick = { onNavigateToEnquiries(contact.phone, contact.name) }) { Text("Manage enquiries") }
                TextButton(onClick = { onNavigateToCampaigns(contact.phone, contact.name) }) { Text("Campaigns") }
            }
        },
        title = {
            Column {
                Text(contact.name.ifBlank { contact.phone }, fontWeight = FontWeight.Bold)
                Text(
                    listOf(contact.company, contact.phone, contact.crmUniqueId).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
            ) {
                Text("Stage: ${stage.ifBlank { "—" }}", fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
                    LeadStatusConstants.ALL
                        .filter { it != stage && LeadStatusConstants.isValidTransition(stage, it) }
                        .forEach { next ->
                            FilterChip(selected = false, onClick = { onSetContactStage(next) }, label = { Text(next) })
                        }
                }
                Text("Enquiries (${own.size})", fontWeight = FontWeight.Bold)
                if (own.isEmpty()) {
                    Text("No enquiries from this contact yet.", style = MaterialTheme.typography.bodySmall)
                }
                own.forEach { enquiry -> Column { ContactFullPipelineViewerCardContent(enquiry) } }
            }
        },
    )
}

/*
 * Renders one enquiry as a compact card: a full-width column whose first row pairs the title with
 * a tinted status chip, followed by an optional requirement line and a row with optional budget
 * and quotation figures. Each optional line appears only when its field holds a value, so an
 * enquiry with a blank requirement, zero budget and blank quotation shows just the title row.
 * Under the Tron theme style the column gets a radiant plate background; otherwise it is drawn
 * bare.
 */
/**
 * Being a private ColumnScope extension, it can only be called from inside a Column body within
 * this file.
 */
@Composable
private fun ColumnScope.ContactFullPipelineViewerCardContent(
    enq: EnquiryEntity
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (WhoCallerThemeStyle.isTron()) {
                // The plate modifier comes before padding, so the background spans the whole card
                // and the 10 dp inset only moves the content.
                Modifier.tronRadiantPlate(
                    radius = 12.dp,
                    backgroundColor = TronSurface.copy(alpha = 0.88f)
                )
            } else Modifier)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // row 1 title + status badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = enq.title,
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.Bold
                )

                // This is an exact string match, so any other status, including a differently
                // cased one, gets the second tint.
                val isConverted = enq.status == "CONVERTED_LEAD"
                Surface(
                    shape = enquiryPanelShape(AppShape.chip, 8.dp),
                    color = (if (isConverted) Color(0xFFEA580C) else Color(0xFF0284C7)).copy(alpha = 0.15f),
                    content = { PipelineStatusLabel(enq)() }
                )
            }

            if (enq.requirement.isNotBlank()) {
                Text(
                    text = enq.requirement,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A zero or negative budget hides this text; with SpaceBetween, a budget or quote
                // shown alone sits at the start of the row.
                if (enq.budget > 0) {
                    Text(
                        text = "Budget: ₹${enq.budget.toInt()}",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The quote shows whenever its number is non-blank, so a zero amount still prints
                // as ₹0.
                if (enq.quotationNumber.isNotBlank()) {
                    Text(
                        text = "Quote: ${enq.quotationNumber} (₹${enq.quotationAmount.toInt()})",
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF059669)
                    )
                }
            }
        }
}
