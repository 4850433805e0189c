/*
 * The dialogs that add a contact to the networking book and edit one: phone (when adding), name,
 * company, category, the service or product they offer, and notes. The business screen that opens
 * them stores the contact (addNetworkingContact, updateNetworkingContact).
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.data.model.NetworkingContactEntity
import com.example.ui.theme.AppTokens

/** The categories a networking contact is filed under; VENDOR is the entity's default. */
private val NETWORKING_CATEGORIES = listOf("VENDOR", "PARTNER", "SUPPLIER", "CONSULTANT", "OTHER")

/**
 * Asks for a new networking contact. onSave gets (phone, name, company, category,
 * serviceOrProduct, notes); Save stays disabled until there is a phone number.
 */
@Composable
fun AddNetworkingContactDialog(
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit,
) {
    var phone by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var company by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf(NETWORKING_CATEGORIES.first()) }
    var service by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    BusinessStageDialog(
        title = "Add networking contact",
        subtitle = null,
        confirmLabel = "Save",
        confirmEnabled = phone.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = { onSave(phone.trim(), name.trim(), company.trim(), category, service.trim(), notes.trim()) },
    ) {
        BusinessFormField("Phone", phone, { phone = it })
        NetworkingContactFields(name, { name = it }, company, { company = it }, category, { category = it }, service, { service = it }, notes, { notes = it })
    }
}

/** Edits [targetContact]; onUpdate gets the contact with the edited fields. */
@Composable
fun EditNetworkingContactDialog(
    targetContact: NetworkingContactEntity,
    onDismiss: () -> Unit,
    onUpdate: (NetworkingContactEntity) -> Unit,
) {
    var name by rememberSaveable(targetContact.id) { mutableStateOf(targetContact.name) }
    var company by rememberSaveable(targetContact.id) { mutableStateOf(targetContact.company) }
    var category by rememberSaveable(targetContact.id) { mutableStateOf(targetContact.category) }
    var service by rememberSaveable(targetContact.id) { mutableStateOf(targetContact.serviceOrProduct) }
    var notes by rememberSaveable(targetContact.id) { mutableStateOf(targetContact.notes) }
    BusinessStageDialog(
        title = "Edit networking contact",
        subtitle = targetContact.phone,
        confirmLabel = "Update",
        confirmEnabled = true,
        onDismiss = onDismiss,
        onConfirm = {
            onUpdate(
                targetContact.copy(
                    name = name.trim(),
                    company = company.trim(),
                    category = category,
                    serviceOrProduct = service.trim(),
                    notes = notes.trim(),
                )
            )
        },
    ) {
        NetworkingContactFields(name, { name = it }, company, { company = it }, category, { category = it }, service, { service = it }, notes, { notes = it })
    }
}

/** The fields both networking dialogs share. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NetworkingContactFields(
    name: String, onName: (String) -> Unit,
    company: String, onCompany: (String) -> Unit,
    category: String, onCategory: (String) -> Unit,
    service: String, onService: (String) -> Unit,
    notes: String, onNotes: (String) -> Unit,
) {
    BusinessFormField("Name", name, onName)
    BusinessFormField("Company", company, onCompany)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
        (NETWORKING_CATEGORIES + category).distinct().forEach { option ->
            FilterChip(selected = category == option, onClick = { onCategory(option) }, label = { Text(option) })
        }
    }
    BusinessFormField("Service or product", service, onService)
    BusinessFormField("Notes", notes, onNotes, singleLine = false)
}
