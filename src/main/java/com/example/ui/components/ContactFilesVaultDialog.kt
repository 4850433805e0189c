/*
 * One number's Drive, opened from the caller card's Drive pill: the files kept under the number
 * (ContactDocumentVaultManager), each opened with OpenVaultFileAction, and the first commit's three
 * adders: a picked document (addPickedDocument), a gallery picture (galleryUploadImport, filed
 * under the number) and a typed note (saveNewNote). Every add bumps the refresh trigger, which
 * reloads the list.
 */
package com.example.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ContactFilesVaultDialog(phone: String, contactName: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val refreshTrigger = remember { mutableLongStateOf(0L) }
    val files = remember { mutableStateOf<List<ContactDocumentVaultManager.ContactVaultFile>>(emptyList()) }
    LaunchedEffect(phone, refreshTrigger.longValue) {
        files.value = withContext(Dispatchers.IO) { ContactDocumentVaultManager.getFilesForContact(context, phone) }
    }
    // The adders read the number, the name, the title and the notes from these holders.
    val clientPhone = remember(phone) { mutableStateOf(phone) }
    val clientName = remember(contactName) { mutableStateOf(contactName.ifBlank { phone }) }
    val documentTitle = remember { mutableStateOf("") }
    val documentNotes = remember { mutableStateOf("") }
    val noteTitle = remember { mutableStateOf("") }
    val noteContent = remember { mutableStateOf("") }
    val showNewNoteDialog = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf(BusinessDocCategory.ALL) }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val added = withContext(Dispatchers.IO) { addPickedDocument(context, phone, clientName.value, uri, documentNotes, documentTitle) }
            if (added != null) refreshTrigger.longValue = System.currentTimeMillis()
            else TronConsoleNotifier.notify(context, "That file could not be read")
        }
    }
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        clientPhone.value = phone
        if (uri != null) scope.launch { galleryUploadImport(context, uri, category, clientPhone, clientName, refreshTrigger) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Drive · ${clientName.value}") },
        text = {
            Column {
                if (files.value.isEmpty()) Text("No files under this number yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                files.value.forEach { file ->
                    val open = remember(file) { OpenVaultFileAction(context, file) }
                    Text(file.fileName, Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 8.dp))
                }
                Row {
                    TextButton(onClick = { documentPicker.launch(arrayOf("*/*")) }) { Text("Add document") }
                    TextButton(onClick = { galleryPicker.launch("image/*") }) { Text("Add picture") }
                    TextButton(onClick = { showNewNoteDialog.value = true }) { Text("New note") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
    if (showNewNoteDialog.value) {
        AlertDialog(
            onDismissRequest = { showNewNoteDialog.value = false },
            title = { Text("New note") },
            text = {
                Column {
                    OutlinedTextField(noteTitle.value, { noteTitle.value = it }, label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(noteContent.value, { noteContent.value = it }, label = { Text("Note") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    // saveNewNote clears the number holder after each note, so it is set again first.
                    clientPhone.value = phone
                    scope.launch { saveNewNote(context, clientPhone, clientName, noteTitle, noteContent, showNewNoteDialog, refreshTrigger) }
                }, enabled = noteContent.value.isNotBlank()) { Text("Save note") }
            },
            dismissButton = { TextButton(onClick = { showNewNoteDialog.value = false }) { Text("Cancel") } },
        )
    }
}
