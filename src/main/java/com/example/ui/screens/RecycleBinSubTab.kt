/*
 * The CRM recycle bin: deleted contacts (RecycleBinItemContent rows, with their 60-day countdown)
 * and deleted enquiries, each restorable or deletable for good. A permanent delete asks first;
 * "Empty" clears the whole bin through the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity
import com.example.ui.theme.AppShape

@Composable
fun RecycleBinSubTab(
    recycledContacts: List<BusinessContactEntity>,
    recycledEnquiries: List<EnquiryEntity>,
    onRestoreContact: (BusinessContactEntity) -> Unit,
    onRestoreEnquiry: (EnquiryEntity) -> Unit,
    onPermanentDeleteContact: (BusinessContactEntity) -> Unit,
    onPermanentDeleteEnquiry: (EnquiryEntity) -> Unit,
    onEmptyRecycleBin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val contactToDelete = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val enquiryToDelete = remember { mutableStateOf<EnquiryEntity?>(null) }
    val askEmpty = remember { mutableStateOf(false) }
    val contactRow = remember(recycledContacts, onRestoreContact) {
        RecycleBinItemContent(recycledContacts, System.currentTimeMillis(), onRestoreContact, contactToDelete)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("recycle_bin_sub_tab"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${recycledContacts.size + recycledEnquiries.size} items in the recycle bin",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                if (recycledContacts.isNotEmpty() || recycledEnquiries.isNotEmpty()) {
                    TextButton(onClick = { askEmpty.value = true }) { Text("Empty") }
                }
            }
        }
        items(recycledContacts.size) { index -> contactRow(this, index) }
        items(recycledEnquiries, key = { "enq-${it.id}" }) { enquiry ->
            Card(modifier = Modifier.fillMaxWidth(), shape = AppShape.card) {
                Column(Modifier.padding(10.dp)) {
                    Text(enquiry.title, fontWeight = FontWeight.Bold)
                    Text("${enquiry.name.ifBlank { enquiry.phone }} · ${enquiry.enquiryNumber}", style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = { onRestoreEnquiry(enquiry) }) { Text("Restore") }
                        TextButton(onClick = { enquiryToDelete.value = enquiry }) { Text("Delete forever") }
                    }
                }
            }
        }
    }
    contactToDelete.value?.let { contact ->
        ConfirmPermanentDelete(contact.name.ifBlank { contact.phone }, onDismiss = { contactToDelete.value = null }) {
            onPermanentDeleteContact(contact)
            contactToDelete.value = null
        }
    }
    enquiryToDelete.value?.let { enquiry ->
        ConfirmPermanentDelete(enquiry.title, onDismiss = { enquiryToDelete.value = null }) {
            onPermanentDeleteEnquiry(enquiry)
            enquiryToDelete.value = null
        }
    }
    if (askEmpty.value) {
        ConfirmPermanentDelete("everything in the recycle bin", onDismiss = { askEmpty.value = false }) {
            onEmptyRecycleBin()
            askEmpty.value = false
        }
    }
}

@Composable
private fun ConfirmPermanentDelete(what: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete for good?") },
        text = { Text("This removes $what permanently. It cannot be restored.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
