/*
 * The Contacts tab: the person's own book for the chosen label (ALL or one custom tag), with the
 * label chips, the contacts coordinator's search box and refresh, an add-contact form, and per-row
 * actions to call, favourite and block, and the caller card under a row. TagFilterDialog narrows the
 * book to any or all of several labels; a chosen label can be hidden from the chips (hideTag). Rows go through
 * ContactsScreenRowPolicy, so each name keeps one number and counts its others.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.example.data.model.CallerEntity
import com.example.ui.components.TagFilterDialog
import com.example.ui.components.TagFilterGate
import kotlinx.coroutines.launch

@Composable
fun ContactsScreen(
    contacts: List<CallerEntity>,
    customTags: Set<String>,
    activeTag: String,
    isLoading: Boolean,
    onTagSelected: (String) -> Unit,
    onCall: (String) -> Unit,
    onToggleFavorite: (CallerEntity) -> Unit,
    onContactClick: (CallerEntity) -> Unit,
    onSaveContact: (phone: String, name: String, tag: String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    onToggleBlock: (CallerEntity) -> Unit = {},
    callerCard: (@Composable (phone: String, name: String, caller: CallerEntity?) -> Unit)? = null,
) {
    BackHandler(onBack = onBack)
    val openCard = androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    var adding by rememberSaveable { mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val prefs = androidx.compose.runtime.remember { com.example.data.repository.UserPreferencesRepository(context.applicationContext) }
    val hiddenTags by prefs.hiddenTags.collectAsState(initial = emptySet())
    // The labels picked in TagFilterDialog narrow the list further: any of them, or all of them.
    var filterTags by rememberSaveable { mutableStateOf(emptySet<String>()) }
    var filterGate by rememberSaveable { mutableStateOf(TagFilterGate.OR) }
    var filtering by rememberSaveable { mutableStateOf(false) }
    val shownTags = customTags.filter { it !in hiddenTags }.sorted()
    val query = searchQuery.trim()
    val rows = androidx.compose.runtime.remember(contacts, query, filterTags, filterGate) {
        val matching = (if (query.isEmpty()) contacts else contacts.filter {
            it.name.contains(query, ignoreCase = true) || it.phone.contains(query)
        }).filter { contact ->
            val labels = contact.tag.split(",").map { it.trim().lowercase() }
            val wanted = filterTags.map { it.lowercase() }
            wanted.isEmpty() || if (filterGate == TagFilterGate.AND) labels.containsAll(wanted) else wanted.any { it in labels }
        }
        ContactsScreenRowPolicy.rowsForTheBook(matching, emptySet())
    }
    Column(modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            OutlinedTextField(searchQuery, onSearchQueryChange, Modifier.weight(1f), placeholder = { Text("Search contacts") }, singleLine = true)
            IconButton(onClick = onRefresh, enabled = !isRefreshing) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
            IconButton(onClick = { adding = true }) { Icon(Icons.Default.PersonAdd, contentDescription = "Add contact") }
        }
        LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(listOf("ALL") + shownTags) { tag ->
                FilterChip(selected = tag == activeTag, onClick = { onTagSelected(tag) }, label = { Text(tag) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { filtering = true }) { Text(if (filterTags.isEmpty()) "Filter labels" else "Filter labels (${filterTags.size})") }
            if (activeTag != "ALL") TextButton(onClick = {
                scope.launch { prefs.hideTag(activeTag) }
                onTagSelected("ALL")
            }) { Text("Hide label") }
            if (hiddenTags.isNotEmpty()) TextButton(onClick = { scope.launch { prefs.unhideAllTags() } }) { Text("Show hidden labels") }
        }
        if (isLoading || isRefreshing) Text("Reading your contacts…", Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(rows, key = { it.key }) { bookRow ->
                val contact = bookRow.row
                val more = if (bookRow.extraNumberCount > 0) "+${bookRow.extraNumberCount} more" else ""
                CallerListRow(
                    contact.name.ifBlank { contact.phone },
                    listOf(contact.phone, contact.tag, more).filter { it.isNotBlank() }.joinToString(" · "),
                    { onContactClick(contact) },
                    card = callerCard?.takeIf { openCard.value == bookRow.key }?.let { card -> { card(contact.phone, contact.name, contact) } },
                ) {
                    if (callerCard != null) CardToggle(openCard, bookRow.key)
                    RowAction(Icons.Default.Call, "Call") { onCall(contact.phone) }
                    RowAction(if (contact.isFavorite) Icons.Default.Star else Icons.Default.StarBorder, "Favourite") { onToggleFavorite(contact) }
                    RowAction(Icons.Default.Block, if (contact.isBlocked) "Unblock" else "Block") { onToggleBlock(contact) }
                }
            }
        }
    }
    if (filtering) {
        TagFilterDialog(
            availableTags = shownTags, selectedTags = filterTags, gate = filterGate,
            onDismiss = { filtering = false },
            onApply = { tags, gate -> filterTags = tags; filterGate = gate; filtering = false },
            onClearAll = { filterTags = emptySet(); filtering = false },
        )
    }
    if (adding) {
        var name by rememberSaveable { mutableStateOf("") }
        var phone by rememberSaveable { mutableStateOf("") }
        var tag by rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("New contact") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true)
                    OutlinedTextField(tag, { tag = it }, label = { Text("Label") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = { onSaveContact(phone.trim(), name.trim(), tag.trim()); adding = false },
                    enabled = phone.isNotBlank() && name.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } }
        )
    }
}
