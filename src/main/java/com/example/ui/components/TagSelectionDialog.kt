/*
 * Picks the tags of one contact. The saved custom tags (in the user's saved order, then any
 * others) are offered with a check box each, together with the contact's current tags; a new tag
 * can be typed in and is saved to the tag list at once (AddCustomTagAction). "Save" hands the
 * chosen set to onSave; closing any other way changes nothing.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppShape
import kotlinx.coroutines.launch

/**
 * Tags for [contactName]. [currentTags] start checked; [onSave] receives the chosen set.
 */
@Composable
fun TagSelectionDialog(
    contactName: String,
    currentTags: Set<String>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { UserPreferencesRepository(context) }
    val db = remember { WhoCallerDatabase.getDatabase(context, scope) }
    val savedTags by prefs.customTags.collectAsState(initial = emptySet())
    val savedOrder by prefs.customTagsOrder.collectAsState(initial = emptyList())
    val hasInteracted = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(currentTags) }
    val newTag = remember { mutableStateOf("") }
    val newTagColorHex = remember { mutableStateOf("#2563EB") }

    val allTags = (savedTags + currentTags + selected.value).filter { it.isNotBlank() }.distinct()
    val orderMap = savedOrder.withIndex().associate { (index, name) -> name.lowercase() to index }
    val shown = allTags.sortedWith(TagOrderComparator<String>(orderMap, allTags))

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tags for ${contactName.ifBlank { "this contact" }}", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    shown.forEach { tag ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = tag in selected.value,
                                onCheckedChange = TagCheckboxChange(tag, hasInteracted, selected),
                            )
                            Text(tag)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newTag.value,
                        onValueChange = { newTag.value = it },
                        placeholder = { Text("New tag") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        enabled = newTag.value.isNotBlank(),
                        onClick = {
                            val clean = newTag.value.trim().trimStart('#')
                            newTag.value = ""
                            if (clean.isNotEmpty()) {
                                selected.value = selected.value + clean
                                scope.launch { AddCustomTagAction(prefs, clean, db, context, newTagColorHex).invoke() }
                            }
                        },
                    ) { Text("Add") }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    Button(onClick = { onSave(selected.value); onDismiss() }) { Text("Save") }
                }
            }
        }
    }
}
