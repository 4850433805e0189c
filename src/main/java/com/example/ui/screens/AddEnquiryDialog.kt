/*
 * The dialog that records a new enquiry from a contact: its title, the requirement, the budget,
 * where it came in (call, mail, marketplace or direct; starts at defaultMode) and the customer's
 * name and company. Save hands the typed values to onAdd; the business screen that opens the
 * dialog stores the enquiry.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.data.model.EnquirySource
import com.example.ui.theme.AppTokens

/**
 * Asks for a new enquiry from the contact [contactId] (the phone number) named [contactName].
 * onAdd gets (title, requirement, budget, source, phone, name, company); Save stays disabled
 * until the enquiry has a title.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddEnquiryDialog(
    contactId: String,
    contactName: String,
    defaultMode: String = EnquirySource.CALL,
    onDismiss: () -> Unit,
    onAdd: (String, String, Double, String, String, String, String) -> Unit,
) {
    var title by rememberSaveable { mutableStateOf("") }
    var requirement by rememberSaveable { mutableStateOf("") }
    var budget by rememberSaveable { mutableStateOf("") }
    var source by rememberSaveable { mutableStateOf(defaultMode.trim().uppercase().takeIf { it in EnquirySource.ALL } ?: EnquirySource.DIRECT) }
    var name by rememberSaveable { mutableStateOf(contactName) }
    var company by rememberSaveable { mutableStateOf("") }
    BusinessStageDialog(
        title = "New enquiry",
        subtitle = listOf(contactName, contactId).filter { it.isNotBlank() }.distinct().joinToString(" · "),
        confirmLabel = "Save enquiry",
        confirmEnabled = title.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = {
            onAdd(title.trim(), requirement.trim(), budget.toDoubleOrNull() ?: 0.0, source, contactId, name.trim(), company.trim())
        },
    ) {
        BusinessFormField("Enquiry title", title, { title = it })
        BusinessFormField("Requirement", requirement, { requirement = it }, singleLine = false)
        BusinessFormField("Budget", budget, { budget = it }, number = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
            EnquirySource.ALL.forEach { option ->
                FilterChip(
                    selected = source == option,
                    onClick = { source = option },
                    label = { Text(EnquirySource.getDisplayName(option)) },
                )
            }
        }
        BusinessFormField("Customer name", name, { name = it })
        BusinessFormField("Company", company, { company = it })
    }
}
