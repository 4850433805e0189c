/*
 * Picks one contact from everything the phone knows: the app's own contacts and the device address
 * book, merged and de-duplicated by number (loadContacts). A search box filters by name or number;
 * a tap hands the contact's name and number to onContactSelected and closes.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Contact picker titled [title]; [onContactSelected] gets the name and the number. */
@Composable
fun UniversalContactPickerDialog(
    onDismiss: () -> Unit,
    onContactSelected: (name: String, phone: String) -> Unit,
    title: String = "Choose a contact",
) {
    val context = LocalContext.current
    val pieces = ComposableSingletonsUniversalContactPickerDialog
    val contacts = remember { mutableStateOf<List<CallerEntity>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val query = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadContacts(context, contacts, isLoading) } }
    val needle = query.value.trim()
    val digits = needle.filter { it.isDigit() }
    val shown = contacts.value.filter { contact ->
        needle.isEmpty() || contact.name.contains(needle, ignoreCase = true) ||
            (digits.isNotEmpty() && contact.phone.filter { it.isDigit() }.contains(digits))
    }
    val pick: (String, String) -> Unit = { name, phone -> onContactSelected(name, phone); onDismiss() }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    IconButton(onClick = onDismiss, content = pieces.dialogCloseIcon)
                }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = pieces.searchPlaceholderText,
                    leadingIcon = pieces.searchIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                when {
                    isLoading.value -> Text("Loading contacts…")
                    shown.isEmpty() -> Text("No contact matches.")
                    else -> LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                        items(shown.size, key = { shown[it].phone }) { index ->
                            val contact = shown[index]
                            Column(
                                Modifier.fillMaxWidth()
                                    .clickable(onClick = ContactSelectedCallback(pick, contact))
                                    .padding(vertical = 10.dp),
                            ) {
                                Text(contact.name, fontWeight = FontWeight.SemiBold)
                                Text(contact.phone, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}
