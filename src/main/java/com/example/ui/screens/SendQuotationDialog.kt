/*
 * The pipeline dialogs that screens-a's BusinessStageDialogs.kt does not hold: sending a
 * quotation, reporting a failed delivery and managing an AMC contract. Each shows the contact it
 * acts on in the shared BusinessStageDialog frame, keeps its form in local state and hands the
 * typed values to its onConfirm; the business screen that opens it writes them to the contact.
 */
package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.data.model.BusinessContactEntity

/** The name, or the phone when the contact has no name, with its company. */
private fun pipelineContactLine(contact: BusinessContactEntity): String =
    listOf(contact.name.ifBlank { contact.phone }, contact.company).filter { it.isNotBlank() }.joinToString(" · ")

/** An amount as typed: 1200.0 shows as "1200", 0 as an empty field. */
private fun amountText(amount: Double): String = when {
    amount <= 0.0 -> ""
    amount % 1.0 == 0.0 -> amount.toLong().toString()
    else -> amount.toString()
}

/**
 * Sends a quotation to [contact]: the quoted amount and its notes. onConfirm gets
 * (quotationAmount, quotationNotes).
 */
@Composable
fun SendQuotationDialog(
    contact: BusinessContactEntity,
    onDismiss: () -> Unit,
    onConfirm: (Double, String) -> Unit,
) {
    var amount by rememberSaveable { mutableStateOf(amountText(contact.quotationAmount)) }
    var notes by rememberSaveable { mutableStateOf(contact.quotationNotes) }
    val quoted = amount.toDoubleOrNull()
    BusinessStageDialog(
        title = "Send quotation",
        subtitle = pipelineContactLine(contact),
        confirmLabel = "Send",
        confirmEnabled = quoted != null && quoted > 0,
        onDismiss = onDismiss,
        onConfirm = { onConfirm(quoted ?: 0.0, notes.trim()) },
    ) {
        if (contact.dealTitle.isNotBlank()) Text(contact.dealTitle, style = MaterialTheme.typography.bodySmall)
        BusinessFormField("Quoted amount", amount, { amount = it }, number = true)
        BusinessFormField("Quotation notes", notes, { notes = it }, singleLine = false)
    }
}

/**
 * Reports that [contact]'s delivery did not arrive: why, and the new delivery date. onConfirm gets
 * (reason, newDeadline).
 */
@Composable
fun ReportDeliveryFailedDialog(
    contact: BusinessContactEntity,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var reason by rememberSaveable { mutableStateOf("") }
    var deadline by rememberSaveable { mutableStateOf(contact.deliveryDeadline) }
    BusinessStageDialog(
        title = "Delivery failed",
        subtitle = pipelineContactLine(contact),
        confirmLabel = "Report",
        confirmEnabled = reason.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(reason.trim(), deadline.trim()) },
    ) {
        if (contact.deliveryDocketNo.isNotBlank()) {
            Text("Docket ${contact.deliveryDocketNo}", style = MaterialTheme.typography.bodySmall)
        }
        BusinessFormField("What went wrong", reason, { reason = it }, singleLine = false)
        BusinessFormField("New delivery date", deadline, { deadline = it })
    }
}

/**
 * Renews or edits [contact]'s AMC: the annual fee and the renewal date. onConfirm gets
 * (amcAnnualFee, amcRenewalDate); onOpen360 opens the client's AMC 360 view.
 */
@Composable
fun ManageAmcDialog(
    contact: BusinessContactEntity,
    onDismiss: () -> Unit,
    onConfirm: (Double, String) -> Unit,
    onOpen360: () -> Unit,
) {
    var fee by rememberSaveable { mutableStateOf(amountText(contact.amcAnnualFee)) }
    var renewal by rememberSaveable { mutableStateOf(contact.amcRenewalDate) }
    val annualFee = fee.toDoubleOrNull()
    BusinessStageDialog(
        title = "Manage AMC",
        subtitle = pipelineContactLine(contact),
        confirmLabel = "Save",
        confirmEnabled = annualFee != null && annualFee >= 0 && renewal.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(annualFee ?: 0.0, renewal.trim()) },
    ) {
        if (contact.amcStartDate.isNotBlank()) {
            Text("Since ${contact.amcStartDate} · ${contact.amcStatus}", style = MaterialTheme.typography.bodySmall)
        }
        BusinessFormField("Annual fee", fee, { fee = it }, number = true)
        BusinessFormField("Renewal date", renewal, { renewal = it })
        TextButton(onClick = onOpen360) { Text("Open AMC 360 view") }
    }
}
