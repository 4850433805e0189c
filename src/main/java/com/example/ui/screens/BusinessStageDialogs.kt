/*
 * The dialogs that move a business contact along the record-to-cash pipeline: closing a deal,
 * dispatching a delivery, approving it, and the read-only AMC 360 view. Each dialog shows the
 * contact it acts on, keeps its form in local state and hands the typed values to its onConfirm;
 * the business screen that opens it writes them to the contact. BusinessStageDialog and
 * BusinessFormField are the frame and field the CRM dialogs share.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.theme.AppTokens
import com.example.util.PhoneNumberNormalizer

/**
 * The frame of a CRM dialog: [title], an optional [subtitle] naming the record, a scrolling form
 * and a confirm button that stays disabled until [confirmEnabled].
 */
@Composable
internal fun BusinessStageDialog(
    title: String,
    subtitle: String?,
    confirmLabel: String,
    confirmEnabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = {
            Column {
                Text(title, fontWeight = FontWeight.Bold)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                content = content,
            )
        },
    )
}

/** One labelled text field of a CRM form; [number] brings up the decimal keypad. */
@Composable
internal fun BusinessFormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    number: Boolean = false,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The name, or the phone when the contact has no name, with its company. */
private fun contactLine(contact: BusinessContactEntity): String =
    listOf(contact.name.ifBlank { contact.phone }, contact.company).filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Closes the deal for [contact]: the closed amount (prefilled with the quotation) and the advance
 * paid. onConfirm gets (closedDealAmount, advancePaidAmount).
 */
@Composable
fun CloseDealDialog(
    contact: BusinessContactEntity,
    onDismiss: () -> Unit,
    onConfirm: (Double, Double) -> Unit,
) {
    var amount by rememberSaveable {
        mutableStateOf(contact.quotationAmount.takeIf { it > 0 }?.let { plainAmount(it) } ?: "")
    }
    var advance by rememberSaveable { mutableStateOf("") }
    val dealAmount = amount.toDoubleOrNull()
    BusinessStageDialog(
        title = "Close deal",
        subtitle = contactLine(contact),
        confirmLabel = "Close deal",
        confirmEnabled = dealAmount != null && dealAmount > 0,
        onDismiss = onDismiss,
        onConfirm = { onConfirm(dealAmount ?: 0.0, advance.toDoubleOrNull() ?: 0.0) },
    ) {
        if (contact.quotationNumber.isNotBlank()) {
            Text("Quotation ${contact.quotationNumber}", style = MaterialTheme.typography.bodySmall)
        }
        BusinessFormField("Deal amount", amount, { amount = it }, number = true)
        BusinessFormField("Advance paid", advance, { advance = it }, number = true)
    }
}

/**
 * Sends the delivery for [contact] out: the docket number and the delivery notes. onConfirm gets
 * (deliveryDocketNo, deliveryNotes).
 */
@Composable
fun DispatchDeliveryDialog(
    contact: BusinessContactEntity,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var docket by rememberSaveable { mutableStateOf(contact.deliveryDocketNo) }
    var notes by rememberSaveable { mutableStateOf(contact.deliveryNotes) }
    BusinessStageDialog(
        title = "Dispatch delivery",
        subtitle = contactLine(contact),
        confirmLabel = "Dispatch",
        confirmEnabled = docket.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(docket.trim(), notes.trim()) },
    ) {
        if (contact.projectScope.isNotBlank()) Text("Scope: ${contact.projectScope}", style = MaterialTheme.typography.bodySmall)
        if (contact.deliveryDeadline.isNotBlank()) Text("Due: ${contact.deliveryDeadline}", style = MaterialTheme.typography.bodySmall)
        BusinessFormField("Docket number", docket, { docket = it })
        BusinessFormField("Delivery notes", notes, { notes = it }, singleLine = false)
    }
}

/**
 * Confirms that [contact]'s delivery arrived, with a remark, and whether the client goes on to an
 * AMC. onConfirm gets (remarks, enrolInAmc).
 */
@Composable
fun ApproveDeliveryDialog(
    contact: BusinessContactEntity,
    onDismiss: () -> Unit,
    onConfirm: (String, Boolean) -> Unit,
) {
    var remarks by rememberSaveable { mutableStateOf("") }
    var enrolInAmc by rememberSaveable { mutableStateOf(contact.isAmcClient) }
    BusinessStageDialog(
        title = "Approve delivery",
        subtitle = contactLine(contact),
        confirmLabel = "Approve",
        confirmEnabled = true,
        onDismiss = onDismiss,
        onConfirm = { onConfirm(remarks.trim(), enrolInAmc) },
    ) {
        if (contact.deliveryDocketNo.isNotBlank()) {
            Text("Docket ${contact.deliveryDocketNo}", style = MaterialTheme.typography.bodySmall)
        }
        BusinessFormField("Remarks", remarks, { remarks = it }, singleLine = false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = enrolInAmc, onCheckedChange = { enrolInAmc = it })
            Text("Start an AMC for this client")
        }
    }
}

/**
 * Everything about an AMC client on one page: the contract, the deal behind it and the client's
 * enquiries (matched on the phone number) from [allEnquiries]. onExportPdf exports the view.
 */
@Composable
fun Amc360ViewDialog(
    contact: BusinessContactEntity,
    allEnquiries: List<EnquiryEntity>,
    onDismiss: () -> Unit,
    onExportPdf: () -> Unit,
) {
    val phone = remember(contact.phone) { PhoneNumberNormalizer.normalize(contact.phone) }
    val enquiries = remember(allEnquiries, phone) {
        allEnquiries.filter { !it.isDeleted && PhoneNumberNormalizer.normalize(it.phone) == phone }
    }
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onExportPdf) { Text("Export PDF") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = {
            Column {
                Text("AMC 360°", fontWeight = FontWeight.Bold)
                Text(contactLine(contact), style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
            ) {
                AmcFact("Status", contact.amcStatus)
                AmcFact("Start", contact.amcStartDate)
                AmcFact("Renewal", contact.amcRenewalDate)
                AmcFact("Annual fee", if (contact.amcAnnualFee > 0) formatMoney(contact.amcAnnualFee) else "")
                AmcFact("Terms", contact.amcServiceTerms)
                AmcFact("Notes", contact.amcNotes)
                AmcFact("Deal", if (contact.closedDealAmount > 0) formatMoney(contact.closedDealAmount) else "")
                AmcFact("Delivered docket", contact.deliveryDocketNo)
                Text("Enquiries (${enquiries.size})", fontWeight = FontWeight.Bold)
                if (enquiries.isEmpty()) {
                    Text("No enquiries from this client.", style = MaterialTheme.typography.bodySmall)
                }
                enquiries.forEach { enquiry ->
                    Text(
                        "${enquiry.formattedEnquiryId} · ${enquiry.title} · ${enquiry.status}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** One label and value of the AMC view; blank values are left out. */
@Composable
private fun AmcFact(label: String, value: String) {
    if (value.isBlank()) return
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

/** Whole amounts without a decimal part ("45000"), others as typed ("45000.5"), for editing. */
private fun plainAmount(amount: Double): String =
    if (amount % 1.0 == 0.0) amount.toLong().toString() else amount.toString()
