/*
 * The private-notes editor for one phone number. The user types or clears the note; "Save Note"
 * stores the trimmed text on the caller's row (creating the row when the number has none) through
 * saveCallerNotes, then hands the saved text to onSave. Cancel, the close icon and a tap outside
 * leave the stored note as it was.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.screens.saveCallerNotes
import com.example.ui.theme.AppShape
import com.example.util.SafeLog
import kotlinx.coroutines.launch

/** Test tag on the note field. */
const val CONTACT_NOTES_FIELD_TAG = "contact_notes_field"

/**
 * Notes editor for [phone]. [name] titles the dialog and names a new caller row; [initialNotes]
 * seeds the field. [onSave] receives the trimmed text once it is stored.
 */
@Composable
fun ContactNotesDialog(
    phone: String,
    name: String,
    initialNotes: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notes = remember { mutableStateOf(initialNotes) }
    val isSaving = remember { mutableStateOf(false) }
    val icons = ComposableSingletonsContactNotesDialog

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Private Notes", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
                        Text(
                            name.ifBlank { phone },
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    IconButton(onClick = onDismiss, content = icons.getNotesCloseIcon())
                }
                OutlinedTextField(
                    value = notes.value,
                    onValueChange = { notes.value = it },
                    placeholder = icons.getNotesPlaceholder(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag(CONTACT_NOTES_FIELD_TAG),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { notes.value = "" }, content = icons.getClearNoteRow())
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = onDismiss, content = icons.getCancelLabel())
                        Button(
                            enabled = !isSaving.value,
                            onClick = {
                                isSaving.value = true
                                val text = notes.value.trim()
                                scope.launch {
                                    try {
                                        saveCallerNotes(context, scope, phone, text, name)
                                        onSave(text)
                                    } catch (e: Exception) {
                                        SafeLog.e("ContactNotesDialog", "Could not save the note", e)
                                        TronConsoleNotifier.notify(context, "Could not save the note")
                                    } finally {
                                        isSaving.value = false
                                    }
                                }
                            },
                            content = icons.getSaveNoteRow(),
                        )
                    }
                }
            }
        }
    }
}
